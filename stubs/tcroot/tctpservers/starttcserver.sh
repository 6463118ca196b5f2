#!/usr/bin/env bash
# Stand-in for the 2-tier tcserver start script: starts com.teamcenter.stubs.TcServer with the
# four arguments the server proxy passes (<pipeName> <tcroot> <tcdata> <encoding>), using the Java
# of JRE64_HOME, else of JRE_HOME, else java on PATH.
stubs=$(cd "$(dirname "$0")/../.." && pwd)
java=${JRE64_HOME:-${JRE_HOME:-}}
java=${java:+$java/bin/}java
exec "$java" -cp "$stubs/target/stubs-12.2.jar" com.teamcenter.stubs.TcServer "$@"
