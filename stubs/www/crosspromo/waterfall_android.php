{
  "apps": [
    {
      "appBundle": "com.example.puzzle",
      "name": "Puzzle",
      "adName": "puzzle_inter_1",
      "waterfallName": "inter_default",
      "videoUrl": "https://www.promo-host.example/crosspromo/media/puzzle.mp4",
      "headerImageUrl": "https://www.promo-host.example/crosspromo/media/puzzle_header.png",
      "logoImageUrl": "https://www.promo-host.example/crosspromo/media/puzzle_logo.png",
      "playImageUrl": "https://www.promo-host.example/crosspromo/media/play.png"
    },
    {
      "appBundle": "com.example.racing",
      "name": "Racing",
      "adName": "racing_inter_1",
      "waterfallName": "inter_default",
      "videoUrl": "https://www.promo-host.example/crosspromo/media/racing.mp4",
      "headerImageUrl": "https://www.promo-host.example/crosspromo/media/racing_header.png",
      "logoImageUrl": "https://www.promo-host.example/crosspromo/media/racing_logo.png",
      "playImageUrl": "https://www.promo-host.example/crosspromo/media/play.png"
    }
  ]
}
