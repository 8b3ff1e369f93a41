/*
 * Removes deleted files from global search results. Keys for deleted files arrive as bus events
 * and build up until reset. Items whose parent folder has type 20 are dropped too.
 */
package app.search

import app.payload.Envelope
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.interactor.GlobalSearchInteractor
import com.belrazo.util.Log
import org.greenrobot.eventbus.Subscribe

class DeletedFileSearchFilter : SearchFilter() {
    companion object {
        private val TAG = DeletedFileSearchFilter::class.java.simpleName
    }

    /**
     * Holds binder id plus sequence keys, which may repeat; contains checks scan the whole list.
     */
    private val deletedFileKeysMap: MutableList<String> = ArrayList()
    override fun filter(items: List<GlobalSearchInteractor.SearchItem>): List<GlobalSearchInteractor.SearchItem> {
        val filteredData: MutableList<GlobalSearchInteractor.SearchItem> = ArrayList()
        for (item in items) {
            // Every item's entity must be a BinderFile, otherwise this cast throws.
            val file = item.entity as BinderFile
            val key = buildKey(item.boardId, file.sequence)
            val parent = file.parentFolder
            if (parent?.folderType == 20 || deletedFileKeysMap.contains(key)) {
                continue
            }
            filteredData.add(item)
        }
        return filteredData
    }

    override fun reset() {
        deletedFileKeysMap.clear()
    }

    @Subscribe
    fun onSubscribeEvent(event: Envelope) {
        // For kind 508 the owner is taken as the binder id and the payload as a list of file
        // sequences, each stored as a key.
        if (event.kind == 508) {
            for (sequence in event.payload as List<Long>) {
                Log.d(TAG, "file deleted: " + event.owner + " " + sequence)
                deletedFileKeysMap.add(buildKey(event.owner as String, sequence))
            }
        }
    }
}
