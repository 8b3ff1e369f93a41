import re,sys
plan=open('/work/shared/PLAN.md').read()
pref={}
for line in plan.splitlines():
    m=re.match(r'\| ([A-N]) [^|]*\| (.*?) \|',line)
    if m:
        for p in re.findall(r'`([\w.]+)`',m.group(2)): pref[p.replace('.','/')]=m.group(1)
def part(f):
    best='?';bl=-1
    for p,o in pref.items():
        if (f.startswith(p+'/')) and len(p)>bl: best,bl=o,len(p)
    if best=='?' and f.startswith('com/belrazo/mepsdk/'): best='D'
    if best=='?' and f.startswith('com/belrazo/mepwl/'): best='A'
    return best
if __name__=='__main__':
    import collections
    agg=collections.defaultdict(lambda:[0,0,[]])
    for l in open(sys.argv[1]).read().splitlines()[1:]:
        c,f=l.split(); p=part(f); agg[p][0]+=1; agg[p][1]+=int(c); agg[p][2].append(f)
    for p,(n,e,fs) in sorted(agg.items()): print(p,n,e)
