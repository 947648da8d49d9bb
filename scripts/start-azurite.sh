#!/usr/bin/env bash
# Starts Azurite's blob service on 127.0.0.1:10000 (the blob storage the app's
# fenvato.azureStorage setting points at in tests and runs), installing it from npm on first use.
set -euo pipefail
dir=${AZURITE_HOME:-$HOME/.cache/fenvato-azurite}
if [ ! -x "$dir/node_modules/.bin/azurite-blob" ]; then
  mkdir -p "$dir"
  npm install --silent --no-audit --no-fund --prefix "$dir" azurite@3.37.0 >/dev/null
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/10000) 2>/dev/null; then
  nohup "$dir/node_modules/.bin/azurite-blob" --blobHost 127.0.0.1 --blobPort 10000 \
    --inMemoryPersistence --skipApiVersionCheck --loose --disableTelemetry > "$dir/azurite.log" 2>&1 &
  for _ in $(seq 1 50); do
    (exec 3<>/dev/tcp/127.0.0.1/10000) 2>/dev/null && exit 0
    sleep 0.2
  done
  echo "Azurite did not start; see $dir/azurite.log" >&2
  exit 1
fi
