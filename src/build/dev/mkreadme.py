import os,collections,re
M='/work/main'
excl=[l for l in open('/work/.devc/closure.excl').read().split() if os.path.exists(M+'/src/main/java/'+l)]
tot=sum(1 for r,_,fs in os.walk(M+'/src/main/java') for f in fs if f.endswith(('.java','.kt')))
by=collections.Counter()
for f in excl:
    parts=f.split('/')
    key='/'.join(parts[:3]) if parts[0]=='com' else '/'.join(parts[:2]) if parts[0]=='app' else parts[0]
    by[key]+=1
body=open('/work/README.body.md').read()
stubx=open('/work/.devc/closure.stubexcl').read().split() if os.path.exists('/work/.devc/closure.stubexcl') else []
sec=f'''
## Files out of the build
{tot-len(excl)} of the {tot} Java/Kotlin files of `src/main/java` are in the build. The other {len(excl)} are left
out by the `!` lines of `app.sources` because they don't compile (or serve only files that don't). Out, by package:
''' + ''.join(f'- `{k}`: {v}\n' for k,v in sorted(by.items()))
sec+='''
Out on purpose (they stay in the tree):
- Copies of library code that can't compile against the real libraries: `uh`, `net`, `reedsolomon`,
  `app/viewfinder`, `coroutine`, `exception`, `util/random`, `app/files`, `listener`, `app/reflect`,
  `collections/EmptyMap.kt`, `app/math/IntRange.kt`, `kotlinx/coroutines` (copies of okhttp, ZXing and Kotlin
  internals) where they fail.
- `app.binder.ui.SignaturePresenter`: a page-view presenter that nothing creates (its helpers
  `BinderQueryCallback`, `BinderQueryResultCallback`, `FileCopyCallback`, `FileCopyResultCallback` serve only it).
- `app/download/DownloadTracker`: a copy of a media-player demo class that nothing uses; its player library is not
  in the build.
- `com/belrazo/binder/ui/meet/AnonymousJoinStarter`, `AnonymousJoinCallback`: nothing uses them, and they need
  private fields of a meet manager that the tree's `LiveMeetManager` doesn't have.
- `com/belrazo/binder/ui/widget/emoji/EmojiconTextView`, `EmojiconEditText`: they extend the views of
  `androidx.emoji2:emoji2-views`, which no registry here serves.

Still out, open work (issue 10/11): the annotation draw tools (`com/belrazo/binder/ui/annotation/pageview/layer/DrawLayer`,
  `app/signature/draw/FreehandDrawTool`, `ObjectDrawTool`, `SignatureImageLoader`): the draw-tool engine they
  stand on (`DrawTool`, `DrawToolFactory`, `MultiSelectTool`, `BubbleTool`, `AbstractSignatureTool`, `SignTool`)
  exists nowhere in the tree. Pages show, zoom, pan and select their annotations; drawing new ones waits for it.
'''
if stubx: sec+='\nStand-ins out of the build (`<excludes>` of the compiler): '+', '.join('`'+x+'`' for x in stubx)+' (they name app classes that are out).\n'
sec+='''
Tests whose classes are not in the build yet would wait in the pom's `<testExcludes>` (none now).
'''
open(M+'/README.md','w').write(body+sec)
print(tot-len(excl),tot)
