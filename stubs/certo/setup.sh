#!/usr/bin/env bash
# Setup for the Cert'O portal stand-in (stubs/src/main/java/stubs/vendor/PortaleCerto.java, served by
# VendorServer): installs the browser engine that SWT's Browser loads here (WebKitGTK 4.1) and GLib's
# proxy support (glib-networking, libproxy), through which WebKitGTK honours http_proxy and so reaches
# the stand-in for http://praticacdor.infocamere.it without changing the program's addresses.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
. "$here/../lib.sh"
need libwebkit2gtk-4.1-0 glib-networking
