#!/usr/bin/env python3
"""Dev tool: find the largest set of src/main/java files that compiles (with stubs/ and R).
Iterates /work/devc-real.sh closure: excludes files with errors and files importing excluded classes.
Writes /work/.devc/closure.list (all.list + !exclusions) and /work/.devc/closure.excl."""
import os, re, subprocess, sys
SRC=os.environ.get('M','/work/main')+'/src/main/java'
base=open('/work/.devc/all.list').read().split()
excl=set()
if len(sys.argv)>1 and sys.argv[1]=='--keep':
    excl=set(open('/work/.devc/closure.excl').read().split())
if len(sys.argv)>1 and sys.argv[1]=='--seed':
    excl=set(l.split(None,1)[1] for l in open('/work/.devc/shared/errors.txt').read().splitlines() if l.strip() and not l.split(None,1)[1].startswith('stubs/'))
    excl|=set(l.strip() for l in open('/work/.devc/seed-extra.txt').read().splitlines() if l.strip()) if os.path.exists('/work/.devc/seed-extra.txt') else set()
files={}; imports={}
def scan():
    files.clear()
    for root,_,fs in os.walk(SRC):
        for f in fs:
            if f.endswith(('.java','.kt')):
                rel=os.path.relpath(os.path.join(root,f),SRC)
                files[rel]=open(os.path.join(root,f),encoding='utf-8',errors='replace').read()
    imports.clear(); imports.update({rel:set(re.findall(r'^import\s+([\w.]+)',t,re.M)) for rel,t in files.items()})
def fqn(rel):
    return rel.rsplit('.',1)[0].replace('/','.')
def propagate():
    changed=True
    while changed:
        changed=False
        gone={fqn(r) for r in excl}
        for rel,imps in imports.items():
            if rel in excl: continue
            if imps & gone:
                excl.add(rel); changed=True
for rnd in range(40):
    scan()
    propagate()
    open('/work/.devc/closure.excl','w').write('\n'.join(sorted(excl))+'\n')
    open('/work/.devc/closure.list','w').write('\n'.join(base+['!'+e for e in sorted(excl)])+'\n')
    out=subprocess.run(['/work/devc-real.sh','closure'],capture_output=True,text=True).stdout
    scan()
    errs=[l.split(None,1)[1] for l in open('/work/.devc/closure/errors.txt').read().splitlines() if l.strip()]
    bad=[e for e in errs if e in files]
    import shutil; shutil.copy('/work/.devc/closure/errors.txt',f'/work/.devc/closure.errors.{rnd}.txt')
    print('  bad:',bad[:20],flush=True)
    other=[e for e in errs if e not in files]
    print(f'round {rnd}: excluded {len(excl)}, new error files {len(bad)}, other {other[:5]}', flush=True)
    stubbad=[e[len('stubs/'):] for e in other if e.startswith('stubs/')]
    if stubbad:
        old=set(open('/work/.devc/closure.stubexcl').read().split()) if os.path.exists('/work/.devc/closure.stubexcl') else set()
        open('/work/.devc/closure.stubexcl','w').write('\n'.join(sorted(old|set(stubbad)))+'\n')
    if other and not bad and not stubbad:
        print('errors outside src/main/java (stubs/R):', other); break
    if not bad and not stubbad: break
    excl.update(bad)
print(f'compiles: {len(files)-len(excl)} of {len(files)} files')
