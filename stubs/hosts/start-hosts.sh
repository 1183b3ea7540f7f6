#!/usr/bin/env bash
# Builds stubs/hosts and starts the stand-in hosts the tests use, in the background, on loopback:
# an Apache Ignite 3.1.0 node (REST 10300, client 10800) and the GridGain 9 REST stand-in (10301, user ignite/ignite).
# Waits until both are ready. Their process ids go to target/hosts.pids; stop them with: kill $(cat target/hosts.pids)
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
rm -rf target/ignite3-work
java $(tr '\n' ' ' < ../../backend/jvm.args) -cp "$CP" org.renvano.stubs.Ignite3Node target/ignite3-work > target/ignite3-node.log 2>&1 &
echo $! > target/hosts.pids
java -cp "$CP" org.renvano.stubs.Gg9RestStandIn 10301 http://127.0.0.1:10300 ignite:ignite --product=RenvaNo > target/gg9-stand-in.log 2>&1 &
echo $! >> target/hosts.pids
for i in $(seq 1 120); do
  if grep -q 'IGNITE3 NODE READY' target/ignite3-node.log && grep -q 'STAND-IN READY' target/gg9-stand-in.log; then
    echo "stand-in hosts ready"; exit 0
  fi
  sleep 2
done
echo "stand-in hosts did not start"; tail -20 target/ignite3-node.log target/gg9-stand-in.log; exit 1
