#!/bin/bash
# Stands in for the application's launcher, which Updater.runApplication starts by this name:
# records that it started, where and with which arguments, and exits 0.
echo "started in $(pwd) with: $*" >> "${STUBS_RECORDS:-.}/launcher.txt"
