{"version_code": 2, "version_name": "1.1", "download_url": "http://download.app.example/app/cidao-update.apk"}
