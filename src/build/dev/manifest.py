#!/usr/bin/env python3
"""Dev tool: writes the <application> components of src/main/AndroidManifest.xml for every concrete
Activity/Service/BroadcastReceiver/ContentProvider class in the build (closure.excl excluded)."""
import os,re,sys
SRC=os.environ.get('M','/work/main')+'/src/main/java'
excl=set(open('/work/.devc/closure.excl').read().split()) if os.path.exists('/work/.devc/closure.excl') else set()
acts={}; kinds={}
# map simple class -> superclass for transitive resolution
sup={}; fq={}; abstract=set(); text={}
for root,_,fs in os.walk(SRC):
    for f in fs:
        if not f.endswith(('.java','.kt')): continue
        rel=os.path.relpath(os.path.join(root,f),SRC)
        t=open(os.path.join(root,f),encoding='utf-8',errors='replace').read()
        pkg=re.search(r'^package\s+([\w.]+)',t,re.M); pkg=pkg.group(1) if pkg else ''
        outer=os.path.splitext(f)[0]
        for m in re.finditer(r'^([ \t]*)(?:public\s+|open\s+|internal\s+)?(?:static\s+)?(abstract\s+)?(?:final\s+)?(?:open\s+)?class\s+(\w+)(?:<[^>{]*>)?\s*(?:\([^)]*\)\s*)?(?:extends\s+([\w.]+)|:\s*([\w.]+))',t,re.M):
            name=m.group(3); s=(m.group(4) or m.group(5)).split('.')[-1]
            if m.group(1) and not m.group(0).lstrip().startswith('public'): continue
            sup[name]=s; fq[name]=(pkg+'.'+(outer+'$'+name if m.group(1) else name), rel)
            if m.group(2): abstract.add(name)
base={'Activity':'activity','AppCompatActivity':'activity','FragmentActivity':'activity','ComponentActivity':'activity',
      'Service':'service','IntentService':'service','FirebaseMessagingService':'service',
      'BroadcastReceiver':'receiver','ContentProvider':'provider','FileProvider':'provider'}
def kind(n,depth=0):
    if n in base: return base[n]
    if depth>15 or n not in sup: return None
    return kind(sup[n],depth+1)
out=[]
for n,(f,rel) in sorted(fq.items(), key=lambda x:x[1][0]):
    k=kind(n)
    if not k or n in abstract or rel in excl or n in base: continue
    out.append((k,f))
print('\n'.join(f'{k} {f}' for k,f in out))
