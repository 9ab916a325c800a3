#!/usr/bin/env bash
# The app's start command. It puts the stand-in camera (stubs/camera/standin/StandInCamera.java) on a
# test host of its own, a network namespace joined to this machine by a veth pair, then runs
# MainActivity under Robolectric (src/test/.../StartApp.java) with camera.address pointing at it.
set -euo pipefail
cd "$(dirname "$0")/.."
NS=easyicam-camera HOST_IP=192.168.200.1 CAMERA_IP=192.168.200.2

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v ip >/dev/null; then
  apt-get update && apt-get install -y aapt android-framework-res iproute2
fi
mvn -B -q test-compile

ip netns del "$NS" 2>/dev/null || true
ip netns add "$NS"
cleanup() { kill "${CAMERA_PID:-}" 2>/dev/null || true; ip netns del "$NS" 2>/dev/null || true; }
trap cleanup EXIT
ip link add ecam-host type veth peer name ecam-camera
ip link set ecam-camera netns "$NS"
ip addr add "$HOST_IP/24" dev ecam-host
ip link set ecam-host up
ip netns exec "$NS" ip addr add "$CAMERA_IP/24" dev ecam-camera
ip netns exec "$NS" ip link set ecam-camera up
ip netns exec "$NS" ip link set lo up

ip netns exec "$NS" java -Djava.awt.headless=true -cp target/test-classes standin.StandInCamera "$CAMERA_IP" stubs/camera.properties &
CAMERA_PID=$!
sleep 2

# The app prints a line for each frame it reads ("already_read = ..."); they are left out here.
mvn -B -q test -Dtest=StartApp -Dcamera.address="$CAMERA_IP" -Dsurefire.failIfNoSpecifiedTests=false \
  | grep --line-buffered -v -e '^already_read = ' -e '^$'
