#!/usr/bin/env python3
"""Error files that the start path needs (forward import + same-package closure from roots)."""
import os,re,sys,collections
SRC='/work/main/src/main/java'
files={}
for root,_,fs in os.walk(SRC):
    for f in fs:
        if f.endswith(('.java','.kt')):
            rel=os.path.relpath(os.path.join(root,f),SRC)
            files[rel]=open(os.path.join(root,f),errors='replace').read()
fq={}
for rel in files: fq.setdefault(rel.rsplit('.',1)[0].replace('/','.'),rel)
bypkg=collections.defaultdict(dict)
for rel in files:
    d,n=os.path.split(rel); bypkg[d][n.rsplit('.',1)[0]]=rel
deps={}
for rel,t in files.items():
    s=set()
    for i in re.findall(r'^import\s+(?:static\s+)?([\w.]+)',t,re.M):
        while i and i not in fq and '.' in i: i=i.rsplit('.',1)[0]
        if i in fq: s.add(fq[i])
    d=os.path.dirname(rel); toks=set(re.findall(r'\b[A-Z]\w*',t))
    for n,r in bypkg[d].items():
        if n in toks and r!=rel: s.add(r)
    deps[rel]=s
roots=sys.argv[1:] or ['com/belrazo/mepwl/bundle/SplitWLApp.java','com/belrazo/mepwl/splash/SplashActivity.java','com/belrazo/mepwl/onboarding/OnBoardingActivity.java','com/belrazo/mepwl/login/LoginFragment.java']
seen=set(roots); st=list(roots)
while st:
    x=st.pop()
    for y in deps.get(x,()):
        if y not in seen: seen.add(y); st.append(y)
cnt={l.split(None,1)[1]:int(l.split()[0]) for l in open('/work/.devc/shared/errors.txt').read().splitlines() if l.strip()}
need=sorted(((cnt[f],f) for f in seen if f in cnt),reverse=True)
print(f'# closure {len(seen)} files; error files in it: {len(need)}, errors {sum(c for c,_ in need)}')
for c,f in need: print(c,f)
