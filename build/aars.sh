# Unpacks the AAR dependencies onto the class path and runs aapt over the app's and the AARs' resources.
# Called by the pom's antrun step with the build directory; env AARS, TEST_AARS, M2_REPO, SKIP_RES.
set -eu
t=$1 pkgs=
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
unpack() { # <aar> <classes dir>; sets d to the unpacked dir
  d=$t/aar/$(dirname "${1#"$M2_REPO"/}" | tr / .)
  if [ ! -d "$d" ] || [ "$1" -nt "$d" ]; then rm -rf "$d"; unzip -qo "$1" -d "$d"; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
}
for aar in ${TEST_AARS:-}; do unpack "$aar" "$t/test-classes"; done
set --
for aar in $(printf '%s\n' ${AARS:-} | sort); do
  unpack "$aar" "$t/classes"
  merge=yes
  for g in ${SKIP_RES:-}; do case ${d##*/} in $g) merge=no ;; esac; done
  if [ $merge = yes ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then set -- "$@" -S "$d/res"; fi
  if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then set -- "$@" -A "$d/assets"; fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    case ":$pkgs:" in *":$p:"*) ;; *) pkgs=${pkgs:+$pkgs:}$p ;; esac
  fi
done
if [ -d src/main/assets ]; then set -- -A src/main/assets "$@"; fi
exec aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "$@" \
  ${pkgs:+--extra-packages "$pkgs"} \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
