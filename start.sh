#!/usr/bin/env bash
# Starts the desktop program in IDE mode (plain resources), with the stand-ins of the outside
# servers (stubs/ima/stub/*) on 127.0.0.1 beside it; the stand-ins keep their data in stand-ins/
# and stop when the program ends. Arguments go to the program.
set -e
cd "$(dirname "$0")"
if [ -z "$JAVA_HOME" ]; then
  JAVA_HOME=$( (ls -d /usr/lib/jvm/temurin-*-jdk* 2>/dev/null || true) | sort -V | tail -1)
  export JAVA_HOME
fi
export PATH="$JAVA_HOME/bin:$PATH"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
mkdir -p debug-mode/ide stand-ins
[ -s stand-ins/resource.key ] || head -c 24 /dev/urandom | base64 > stand-ins/resource.key
CP="$PWD/target/classes:$(cat target/cp.txt)"
JVM=(--add-exports=java.base/sun.net.www.protocol.http=ALL-UNNAMED --add-opens=java.base/java.lang=ALL-UNNAMED)

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
for stand_in in message_server.Message_server sync_server.Sync_server token_server.Token_server \
                smtp_server.Smtp_server webdav_archive.WebDAV_archive partner_api.Partner_api_server \
                tariff_service.Tariff_service inex_service.Inex_service calculation_service.Calculation_service \
                comparison_service.Comparison_service application_service.Application_service \
                product_server.Product_server kima_server.Kima_server; do
  (cd stand-ins && exec java "${JVM[@]}" -Dima.resource.key="$(cat resource.key)" -cp "$CP" "ima.stub.$stand_in") &
  pids+=($!)
done
# the secure message handler encrypts for the message server stand-in's key, made at its first start
server_key=stand-ins/message-server/server_public.asc
for i in $(seq 120); do [ -s "$server_key" ] && break; sleep 0.5; done

java "${JVM[@]}" -cp "$CP" \
  -Dfad.web_engine.jetty.host=127.0.0.1 \
  -Dima.sync.url=http://127.0.0.1:8091/sync \
  -Dima.sync.message_url=http://127.0.0.1:8091/sync-message \
  -Dnet.evvemex.ima.tariff_service.url=http://127.0.0.1:8094/services/TarifService_1_0_0_0/ \
  -Dima.controller.evb.url=http://127.0.0.1:8096/calc \
  -Dnet.evvemex.ima.comparison.export_url=http://127.0.0.1:8110/export \
  -Dnet.evvemex.ima.comparison.tariffs_url=http://127.0.0.1:8110/tariffs \
  -Dima.fixtures.logo_url=http://127.0.0.1:8090/files/logos/%s \
  -Dima.data.publisher_url=http://127.0.0.1:8090/files/publisher/ \
  -Dnet.evvemex.ima.application_service.url=http://127.0.0.1:8111/services/AntragService_1_0_0_0/ \
  -Dima.controller.product_server.url=http://127.0.0.1:8112/tariffs/ \
  -Dkima.url=http://127.0.0.1:8113/ \
  -Dima.resource.key="$(cat stand-ins/resource.key)" \
  -Dappxt.evvemexSecureMessageHandler.publicServerKey="$(cat "$server_key")" \
  ima.app.Main "$@"
