package com.veldanix.promotion;

import com.google.gson.Gson;

/**
 * Reads a waterfall from its JSON; a body that is not JSON throws.
 */
public class WaterfallParser {

    private final String json;

    public WaterfallParser(String json) {
        this.json = json;
    }

    public Waterfall parseJson() {
        // Empty input gives null rather than an exception.
        return new Gson().fromJson(json, Waterfall.class);
    }
}
