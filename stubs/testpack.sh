#!/usr/bin/env bash
# Stand-in test pack: a bare repository (the remote that gitpush pushes to and the portal stand-in
# reads) and Stbt-Project cloned from it, with tests/ holding two test functions on <branch>.
# Usage, from the working directory of a run: bash stubs/testpack.sh <bare repo> <branch>
set -e
git init -q --bare -b "$2" "$1"
git clone -q "$1" Stbt-Project 2>/dev/null
cd Stbt-Project
git checkout -q -b "$2"
mkdir tests
printf 'def test_launch():\n    pass\n\n\ndef test_home():\n    pass\n' > tests/roku_home.py
git add tests
git -c user.name=stbt -c user.email=stbt@localhost commit -q -m "Test pack"
git push -q origin "$2"
