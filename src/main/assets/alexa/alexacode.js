// Placeholder script: stands in for the app's alexa/alexacode.js asset, which is not part of this source.
