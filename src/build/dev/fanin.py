import os,re,collections
SRC='/work/main/src/main/java'
files={}
for root,_,fs in os.walk(SRC):
    for f in fs:
        if f.endswith(('.java','.kt')):
            rel=os.path.relpath(os.path.join(root,f),SRC)
            files[rel]=set(re.findall(r'^import\s+([\w.]+)',open(os.path.join(root,f),errors='replace').read(),re.M))
fq={rel.rsplit('.',1)[0].replace('/','.'):rel for rel in files}
users=collections.defaultdict(set)
for rel,imps in files.items():
    for i in imps:
        if i in fq: users[fq[i]].add(rel)
err=[l.split(None,1)[1] for l in open('/work/.devc/shared/errors.txt').read().splitlines()]
err=[e for e in err if e in files]
# transitive fan-in
def closure(start):
    seen=set(); st=[start]
    while st:
        x=st.pop()
        for u in users[x]:
            if u not in seen: seen.add(u); st.append(u)
    return seen
res=sorted(((len(closure(e)),e) for e in err),reverse=True)[:40]
cnt=dict((l.split(None,1)[1],l.split()[0]) for l in open('/work/.devc/shared/errors.txt').read().splitlines())
for n,e in res: print(n, cnt.get(e), e)
