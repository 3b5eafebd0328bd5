#!/usr/bin/env bash
# The Android steps Maven lacks, run by pom.xml (exec-maven-plugin, phase generate-sources):
# 1. each AAR of target/aars: its classes onto target/classes, its res made readable for Debian's
#    aapt v1 (Android 10) into target/aar-res;
# 2. the committed R.java's ids pinned (target/public-res) for the names that src/main/res defines;
# 3. one resource table target/resources.ap_ (read by Robolectric) and the libraries' R classes.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-res $T/public-res $T/r-gen
mkdir -p $T/classes $T/aar-res $T/public-res/values $T/r-gen $T/aar-x

pkgs=()
res=()
for aar in $T/aars/*.aar; do
  n=$(basename "$aar" .aar)
  x=$T/aar-x/$n
  if [ ! -f $x/.done ]; then
    rm -rf $x && mkdir -p $x && unzip -q -o "$aar" -d $x
    for j in $x/classes.jar $x/libs/*.jar; do
      unzip -q -o "$j" -d $T/classes
    done
    # an R class only for the libraries whose classes read one
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml | head -n 1)
    if unzip -p $x/classes.jar | grep -a -c "${p//.//}/R\\$" >/dev/null; then echo "$p" > $x/.done; else touch $x/.done; fi
  fi
  pkgs+=($(cat $x/.done))
  [ -d $x/res ] || continue
  out=$T/aar-res/$n
  for d in $x/res/*/; do
    d=${d%/}
    v=$(basename "$d" | grep -o -- '-v[0-9]*$' | tr -dc 0-9 || true)
    if [ -n "$v" ] && [ "$v" -gt 29 ]; then continue; fi
    mkdir -p $out && cp -r "$d" $out/
  done
  if [ -d $out ]; then res+=(-S $out); fi
done

# aapt2-only forms made readable: <macro>, <id>, percent dimens, android: attrs redeclared with a
# format, android:lStar (API 31), forward @id/ references in layouts
files=($T/aar-res/*/*/*.xml)
MACROS=$(cat $T/aar-res/*/values*/*.xml | perl -0ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g') \
perl -0pi -e '
  BEGIN { %m = map { split /\t/ } split /\n/, $ENV{MACROS} }
  s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
  s/\@macro\/([\w.]+)/$m{$1}/g;
  s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g;
  s/<attr name="(android:\w+)" format="[^"]*"/<attr name="$1"/g;
  s/<attr format="[^"]*" name="(android:\w+)"/<attr name="$1"/g;
  s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
  s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};
' "${files[@]}"

# Pin the committed ids: <public> for each name of R.java that src/main/res defines (ids always).
# R.anim can't be pinned: aapt v1 needs type 0x01 to be attr; XML resolves @anim/ by name.
awk '
  /static final class/ { type = $5; next }
  /public static int/ { name = $4; id = $6; sub(/;/, "", id); if (type != "anim") print type, name, id }
' src/main/java/com/zj/sitecamera/R.java | {
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  while read -r type name id; do
    case $type in
      id) echo "  <item type=\"id\" name=\"$name\"/>" ;;
      style) name=${name//_/.} ;;
    esac
    case $type in
      id) ;;
      color|string|style)
        grep -qs "<$type name=\"$name\"" src/main/res/values*/*.xml || continue ;;
      *)
        compgen -G "src/main/res/$type*/$name.*" >/dev/null || continue ;;
    esac
    echo "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
  done
  echo '</resources>'
} > $T/public-res/values/public.xml

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S $T/public-res "${res[@]}" -I $FW \
  -F $T/resources.ap_ -J $T/r-gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# The committed R.java stays the app's R; the libraries' R classes go onto the class path.
rm -f $T/r-gen/com/zj/sitecamera/R.java
find $T/r-gen -name R.java | sort > $T/r-gen/sources.txt
sum=$(cat $(cat $T/r-gen/sources.txt) | md5sum)
if [ "$sum" != "$(cat $T/r-classes.md5 2>/dev/null)" ]; then
  javac -nowarn -encoding UTF-8 -d $T/classes @$T/r-gen/sources.txt
  echo "$sum" > $T/r-classes.md5
fi
