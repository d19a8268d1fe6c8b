# (run with bash) Helper for building an Android (AAR-consuming) app with Maven and Debian's aapt.
#
#   aar-tool.sh unpack LOCAL_REPO AAR_LIST_FILE OUT_DIR CLASSES_DIR
#       AAR_LIST_FILE: ':'-separated .aar paths in Maven resolution order
#       (dependency:build-classpath -DincludeTypes=aar). Each AAR is unzipped into
#       OUT_DIR/<groupId path>/<artifactId>/; OUT_DIR/order.txt lists those dirs in order.
#       The contents of each AAR's classes.jar and libs/*.jar are extracted into CLASSES_DIR.
#
#   aar-tool.sh aapt AAPT FRAMEWORK_RES_APK MANIFEST APP_RES APP_ASSETS AAR_DIR R_GEN_DIR OUT_APK
#       Runs 'aapt package' on the app's resources plus every unpacked AAR's res/ (overlays in
#       resolution order, app first: aapt's first -S wins), generating R.java for the app package
#       and, via --extra-packages, for every library package; writes the resource apk OUT_APK.
set -euo pipefail

manifest_package() {
  sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1
}

cmd=${1:?usage: aar-tool.sh unpack|aapt ...}
shift
case "$cmd" in
unpack)
  repo=$1 list=$2 out=$3 classes=$4
  rm -rf "$out"
  mkdir -p "$out" "$classes"
  : > "$out/order.txt"
  IFS=":" read -r -a aars < <(tr -d "\n" < "$list"; echo)
  for aar in ${aars[@]+"${aars[@]}"}; do
    [ -n "$aar" ] || continue
    rel=${aar#"$repo"/}                       # com/android/support/appcompat-v7/28.0.0/x.aar
    if [ "$rel" != "$aar" ]; then rel=$(dirname "$(dirname "$rel")"); else rel=$(basename "$aar" .aar); fi
    dir="$out/$rel"
    mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$classes"; fi
    done
    echo "$dir" >> "$out/order.txt"
  done
  ;;
aapt)
  aapt=$1 framework=$2 manifest=$3 app_res=$4 app_assets=$5 aar_dir=$6 gen_dir=$7 out_apk=$8
  app_pkg=$(manifest_package "$manifest")
  res_args=()
  [ -d "$app_res" ] && res_args+=(-S "$app_res")
  asset_args=()
  [ -d "$app_assets" ] && asset_args+=(-A "$app_assets")
  packages=()
  while IFS= read -r dir; do
    [ -n "$dir" ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
    # an R class is needed only by libraries whose R.txt lists symbols (or that lack R.txt but have res)
    pkg=""
    if [ -s "$dir/R.txt" ] || { [ ! -f "$dir/R.txt" ] && [ -d "$dir/res" ]; }; then
      [ -f "$dir/AndroidManifest.xml" ] && pkg=$(manifest_package "$dir/AndroidManifest.xml")
    fi
    if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then
      case " ${packages[*]-} " in *" $pkg "*) ;; *) packages+=("$pkg") ;; esac
    fi
  done < "$aar_dir/order.txt"
  extra=$(IFS=:; echo "${packages[*]-}")
  rm -rf "$gen_dir"
  mkdir -p "$gen_dir" "$(dirname "$out_apk")"
  "$aapt" package -f -m --auto-add-overlay --no-version-vectors \
    -M "$manifest" -I "$framework" \
    ${res_args[@]+"${res_args[@]}"} ${asset_args[@]+"${asset_args[@]}"} \
    ${extra:+--extra-packages "$extra"} \
    -J "$gen_dir" -F "$out_apk"
  echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs; R classes for $app_pkg and: $extra"
  ;;
*)
  echo "unknown command $cmd" >&2; exit 2 ;;
esac
