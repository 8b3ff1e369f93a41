#!/usr/bin/env python3
"""Dev tool: writes the pom's <app.sources> list in $M from /work/.devc/closure.excl: "**" and "!" lines,
compressed to "!dir/**" / "!dir/*" where a whole subtree / package is out."""
import os,re,collections
M=os.environ.get('M','/work/main'); SRC=M+'/src/main/java'
excl=set(open('/work/.devc/closure.excl').read().split())
allf=[]
for root,_,fs in os.walk(SRC):
    for f in fs:
        if f.endswith(('.java','.kt')): allf.append(os.path.relpath(os.path.join(root,f),SRC))
allf=set(allf); excl&=allf
bydir=collections.defaultdict(set)
for f in allf: bydir[os.path.dirname(f)].add(f)
def subtree(d): return {f for f in allf if f.startswith(d+'/')}
out=[]; done=set()
for d in sorted(bydir, key=lambda x:(x.count('/'),x)):
    if any(d==x or d.startswith(x+'/') for x in done): continue
    st=subtree(d)
    if st and st<=excl: out.append('!'+d+'/**'); done.add(d); continue
    own=bydir[d]
    if own<=excl: out.append('!'+d+'/*')
    else: out+=['!'+f.replace('$$','*') for f in sorted(own&excl)]
lines=['**']+out
p=M+'/pom.xml'; s=open(p).read()
s=re.sub(r'<app.sources>.*?</app.sources>','<app.sources>\n'+''.join('      '+l+'\n' for l in lines)+'    </app.sources>',s,flags=re.S)
open(p,'w').write(s)
print(len(allf)-len(excl),'of',len(allf),'files in the build;',len(lines),'list lines')
