#!/usr/bin/env python3
"""Dev tool: puts test files whose imported app classes are not all in the build into the pom's
maven-compiler-plugin <testExcludes> of $M."""
import os,re
M=os.environ.get('M','/work/main'); SRC=M+'/src/main/java'; T=M+'/src/test/java'
excl=set(open('/work/.devc/closure.excl').read().split())
have={}
for base in (SRC, M+'/stubs'):
    for root,_,fs in os.walk(base):
        for f in fs:
            if f.endswith(('.java','.kt')):
                rel=os.path.relpath(os.path.join(root,f),base)
                have[rel.rsplit('.',1)[0].replace('/','.')]=(base==SRC and rel in excl)
out=[]
for root,_,fs in os.walk(T):
    for f in fs:
        if not f.endswith(('.java','.kt')): continue
        p=os.path.join(root,f); rel=os.path.relpath(p,T)
        imps=re.findall(r'^import\s+(?:static\s+)?([\w.]+)',open(p).read(),re.M)
        bad=[]
        for i in imps:
            parts=i.split('.')
            for k in range(len(parts),0,-1):
                q='.'.join(parts[:k])
                if q in have:
                    if have[q]: bad.append(q)
                    break
        d=os.path.dirname(rel); txt=open(p).read()
        for e in excl:
            if os.path.dirname(e)==d:
                n=os.path.basename(e).rsplit('.',1)[0]
                if re.search(r'\b'+re.escape(n)+r'\b',txt): bad.append(n)
        if bad: out.append(rel); print('out:',rel,bad[:3])
p=M+'/pom.xml'; s=open(p).read()
block='<testExcludes>\n            <!-- tests whose app classes are not in the build yet (app.sources) -->\n'+''.join(f'            <testExclude>{x}</testExclude>\n' for x in sorted(out))+'          </testExcludes>'
if '<testExcludes>' in s: s=re.sub(r'<testExcludes>.*?</testExcludes>',block,s,flags=re.S)
else: s=s.replace('<compilerArgs>','\n          '.join([block,'<compilerArgs>']),1)
open(p,'w').write(s)
print(len(out),'tests excluded')
# stand-in files that can't compile while the app classes they name are out of the build
stubx=sorted(set(open('/work/.devc/closure.stubexcl').read().split())) if os.path.exists('/work/.devc/closure.stubexcl') else []
s=open(p).read()
block2='<excludes>\n            <!-- stand-ins that name app classes not in the build yet -->\n'+''.join(f'            <exclude>{x}</exclude>\n' for x in stubx)+'          </excludes>'
if '<excludes>' in s: s=re.sub(r'<excludes>.*?</excludes>',block2,s,flags=re.S)
elif stubx: s=s.replace('<testExcludes>',block2+'\n          <testExcludes>',1)
open(p,'w').write(s)
print(len(stubx),'stub files excluded')
