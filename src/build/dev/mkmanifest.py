#!/usr/bin/env python3
"""Dev tool: writes src/main/AndroidManifest.xml of $M (default /work/main) from manifest.py's list."""
import os, subprocess
M=os.environ.get('M','/work/main')
lines=subprocess.run(['python3','/work/manifest.py'],capture_output=True,text=True,env=dict(os.environ,M=M)).stdout.split('\n')
special={
 'com.belrazo.mepwl.splash.SplashActivity': '<activity android:name="com.belrazo.mepwl.splash.SplashActivity" android:exported="true">\n            <intent-filter>\n                <action android:name="android.intent.action.MAIN" />\n                <category android:name="android.intent.category.LAUNCHER" />\n            </intent-filter>\n        </activity>',
 'com.belrazo.binder.ui.util.MXAlertDialog': '<activity android:name="com.belrazo.binder.ui.util.MXAlertDialog" android:theme="@style/MXAlertDialogTheme" />',
 'com.belrazo.binder.ui.common.ExitActivity': '<activity android:name="com.belrazo.binder.ui.common.ExitActivity" android:excludeFromRecents="true" android:theme="@android:style/Theme.Translucent.NoTitleBar" />',
 'com.belrazo.mepsdk.util.ScratchFileProvider': '<provider android:name="com.belrazo.mepsdk.util.ScratchFileProvider" android:authorities="com.belrazo.mepwl.ScratchFileProvider" android:exported="false" android:grantUriPermissions="true">\n            <meta-data android:name="android.support.FILE_PROVIDER_PATHS" android:resource="@xml/scratch_file_paths" />\n        </provider>',
}
comps=[]
for l in lines:
    if not l.strip(): continue
    kind,cls=l.split()
    if kind=='provider' and cls not in special: continue
    if cls in special: comps.append(special[cls]); continue
    name=cls
    # nested classes in Kotlin/Java files are listed by file; use $ for known nested
    comps.append(f'<{kind} android:name="{name}" android:exported="false" />')
extra=os.environ.get('EXTRA','').split()
for cls in extra: comps.append(f'<activity android:name="{cls}" android:exported="false" />')
excl=set(open('/work/.devc/closure.excl').read().split())
app_in='com/belrazo/mepwl/bundle/SplitWLApp.java' not in excl
xml=f'''<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.belrazo.mepwl">
    <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="34" />
    <uses-permission android:name="android.permission.INTERNET" />
    <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />
    <uses-permission android:name="android.permission.CAMERA" />
    <uses-permission android:name="android.permission.RECORD_AUDIO" />
    <uses-permission android:name="android.permission.READ_EXTERNAL_STORAGE" />
    <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" />
    <uses-permission android:name="android.permission.READ_CALENDAR" />
    <uses-permission android:name="android.permission.WRITE_CALENDAR" />
    <uses-permission android:name="android.permission.READ_PHONE_STATE" />
    <uses-permission android:name="android.permission.READ_CONTACTS" />
    <uses-permission android:name="android.permission.GET_ACCOUNTS" />
    <uses-permission android:name="android.permission.CALL_PHONE" />
    <uses-permission android:name="android.permission.ACCESS_FINE_LOCATION" />
    <uses-permission android:name="android.permission.BLUETOOTH_CONNECT" />
    <application {'android:name="com.belrazo.mepwl.bundle.SplitWLApp" ' if app_in else ''}android:label="@string/app_name" android:theme="@style/AppTheme">
        ''' + '\n        '.join(comps) + '''
    </application>
</manifest>
'''
open(M+'/src/main/AndroidManifest.xml','w').write(xml)
print(len(comps),'components')
