# Helpers for the setup scripts of stubs/ (sourced).
# need PKG...: installs the Debian packages that are not installed yet.
need() {
	local manca=()
	for p in "$@"; do dpkg -s "$p" >/dev/null 2>&1 || manca+=("$p"); done
	[ ${#manca[@]} -eq 0 ] && return 0
	[ -n "${APT_AGGIORNATO:-}" ] || { apt-get update -qq; export APT_AGGIORNATO=1; }
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${manca[@]}" >/dev/null
}
