#!/bin/bash
# Stands in for the unzip.bat that Updater writes and runs (on Windows it runs from the folder;
# here a name without a slash is looked up on PATH): does what ./unzip.bat asks, removing ./jre
# and extracting jre.7z into the folder, with Debian's 7-Zip.
dir=$(tr -d '\r' < unzip.bat | sed -n 's/^cd //p')
cd "$dir" || exit 1
rm -rf jre
7z x -y -o"$dir" jre.7z
