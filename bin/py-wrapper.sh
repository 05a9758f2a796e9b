#!/bin/sh
# Runs python with the given arguments (the script, then its args) inside the virtualenv at
# PYTHON_ENV; the exit status is python's.
. "$PYTHON_ENV/bin/activate"
exec python "$@"
