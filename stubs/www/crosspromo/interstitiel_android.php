{
  "apps": [
    {
      "appBundle": "com.example.racing",
      "name": "Racing",
      "videoUrl": "http://www.promo-host.example/crosspromo/media/racing.mp4",
      "logoImageUrl": "http://www.promo-host.example/crosspromo/media/racing_logo.png"
    }
  ]
}
