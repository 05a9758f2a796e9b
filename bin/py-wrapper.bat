@echo off
rem Runs python with the given arguments (the script, then its args) inside the virtualenv at
rem PYTHON_ENV; the exit status is python's.
call "%PYTHON_ENV%\Scripts\activate.bat"
python %*
exit /b %ERRORLEVEL%
