/*
 * Lets the user view, add and delete tags in six sections, each shown in its own TagFlowLayout
 * that maps to one entry of tagListModel.tagList. onCreate binds the views and the loading popup,
 * then requestTagList fetches the list for the intent's trainId; RequestTagListCallback handles
 * the reply. Add buttons open a name dialog (or, for the third section, a SearchFragment) and call
 * addTag. Sub buttons put a section into edit mode, where TagSelectionAdapter.setSelected toggles
 * tags in the shared deleteModels list, and save buttons leave edit mode and send those ids to
 * deleteTag. Adds and deletes both reload through reloadKeepingSelection, which first stores the
 * selected tag ids in selectIds.
 */
package com.pelrinex.brainlinktune

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.lxj.xpopup.XPopup
import com.pelrinex.brainlinktune.custom.TuneLoadingView
import com.pelrinex.brainlinktune.model.TagListModel
import com.pelrinex.brainlinktune.model.TagModel
import com.pelrinex.brainlinktune.model.UserController
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException

/**
 * Button handlers tell sections apart by the view's tag string: "2001" to "2006" map to section
 * indexes 0 to 5. A tag that is not a String throws on the cast, and any other string matches no
 * branch.
 */
class EditTagActivity : TuneBaseActivity() {
    /**
     * Refilled by reloadKeepingSelection just before each reload, so the selection outlives the
     * model being replaced.
     */
    var selectIds = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_tag)

        flowLayout1 = findViewById(R.id.flowLayout1)
        flowLayout2 = findViewById(R.id.flowLayout2)
        flowLayout3 = findViewById(R.id.flowLayout3)
        flowLayout4 = findViewById(R.id.flowLayout4)
        flowLayout5 = findViewById(R.id.flowLayout5)
        flowLayout6 = findViewById(R.id.flowLayout6)
        remarkEditText = findViewById<EditText>(R.id.remark_text)

        // Built once and reused: each network call shows it, and each failure callback dismisses
        // it.
        loadingView = XPopup.Builder(this).asCustom(TuneLoadingView(this)) as TuneLoadingView

        findViewById<ImageButton>(R.id.back_btn).setOnClickListener(OnCreateBackClickListener(this))
        requestTagList()
    }

    /**
     * Sends the intent's trainId as a string, or "0" if the extra is absent. With no user or no
     * token, no request is made.
     */
    fun requestTagList() {

        loadingView.show()
        val trainId = intent.getIntExtra("trainId", 0).toString()
        UserController.globalUser()?.token?.let { token ->
            NetworkManager.getTagList(
                trainId,
                token, RequestTagListCallback(this, trainId)
            )
        }

    }

    /**
     * Posts a new tag name under typeId. On failure it hides the popup and shows the exception
     * message. On any response it reloads, keeping the current selection.
     */
    fun addTag(name: String, typeId: String) {

        loadingView.show()
        UserController.globalUser()?.token?.let { token ->
            NetworkManager.addTag(
                name,
                typeId,
                token,
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        loadingView.dismiss()
                        Toast.makeText(this@EditTagActivity, e.message, Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(call: Call, response: Response) {

                        // The response body is not read here; the reload alone brings the new tag
                        // onto the screen.
                        reloadKeepingSelection()
                    }

                })
        }

    }

    // Reloads the tags after an add or a delete, keeping the on-screen selection in selectIds.
    fun reloadKeepingSelection() {
        // Rebuilt from scratch on each reload, so ids from earlier
        // snapshots never accumulate.
        selectIds.clear()
        // Selected positions are read before requestTagList() replaces the
        // model, so they still index the old lists.
        selectIds.addAll(selectedTagIds())

        requestTagList()
    }

    // The six sections in order: flowLayoutN shows tagList[N-1].
    val flowLayouts: Array<TagFlowLayout>
        get() = arrayOf(flowLayout1, flowLayout2, flowLayout3, flowLayout4, flowLayout5, flowLayout6)

    // Ids of the selected tags: position i of flowLayoutN maps to tagList[N-1].list[i]. A selection
    // needs tagListModel loaded.
    fun selectedTagIds(): ArrayList<Int> {
        // Example: positions {0, 2} selected in flowLayout2 give the ids of tagList[1].list[0] and
        // tagList[1].list[2].
        val ids = ArrayList<Int>()
        for (index in flowLayouts.indices) {
            for (i in flowLayouts[index].selectedList) {
                // Throws if the model, a section list or a tag id is null. Layouts with nothing
                // selected never touch tagList, so a short tagList only fails where a selection
                // exists.
                ids.add(tagListModel!!.tagList!![index].list!![i].id!!)
            }
        }
        return ids
    }

    /**
     * Adds a tag under the fixed type id "2", skipping the section lookup and the dialog.
     */
    fun addSinger(name: String) {

        addTag(name, "2")
    }

    /**
     * Tags marked for deletion, shared by all six sections. TagSelectionAdapter adds and removes
     * entries, and saveBtnClick sends every entry, whichever section's save was pressed. A
     * successful response replaces the list with an empty one; after a failure the entries stay
     * for the next save.
     */
    var deleteModels = ArrayList<TagModel>()

    /**
     * Builds a section adapter over models, with a copied list as the adapter's data. Each
     * position whose selected is 1 is preselected, and null counts as 0. Example: selected values
     * [1, null, 1] preselect positions {0, 2}. indexOf returns the first equal element, so equal
     * duplicates collapse to one position.
     */
    fun adapterWithArray(models: ArrayList<TagModel>): TagAdapter<TagModel> {

        val adapter = TagSelectionAdapter(this, models, models.toList())
        adapter.setSelectedList(models.asIterable()
            .filter { (it.selected ?: 0) == 1 }
            .map { models.indexOf(it) }
            .toSet()
        )


        return adapter
    }


    /**
     * Puts one section into edit mode. Every tag's edit becomes true, the adapter redraws the tags
     * with the delete icon, and the section's sub and add buttons give way to its save button.
     */
    fun subBtnClick(view: View) {
        when (view.tag as String) {
            "2001" -> {
                // map is used only for its side effect. A null tagListModel or tagList throws
                // here, while a null section list is skipped by ?.
                tagListModel?.tagList!![0].list?.map { it.edit = true }

                flowLayout1.adapter.notifyDataChanged()

                findViewById<ImageButton>(R.id.sub_btn1).visibility = View.GONE
                findViewById<ImageButton>(R.id.add_btn1).visibility = View.GONE
                findViewById<ImageButton>(R.id.save_btn1).visibility = View.VISIBLE
            }
            "2002" -> {
                tagListModel?.tagList!![1].list?.map { it.edit = true }
                flowLayout2.adapter.notifyDataChanged()

                findViewById<ImageButton>(R.id.sub_btn2).visibility = View.GONE
                findViewById<ImageButton>(R.id.add_btn2).visibility = View.GONE
                findViewById<ImageButton>(R.id.save_btn2).visibility = View.VISIBLE
            }
            "2003" -> {
                tagListModel?.tagList!![2].list?.map { it.edit = true }
                flowLayout3.adapter.notifyDataChanged()

                findViewById<ImageButton>(R.id.sub_btn3).visibility = View.GONE
                findViewById<ImageButton>(R.id.add_btn3).visibility = View.GONE
                findViewById<ImageButton>(R.id.save_btn3).visibility = View.VISIBLE
            }
            "2004" -> {
                tagListModel?.tagList!![3].list?.map { it.edit = true }
                flowLayout4.adapter.notifyDataChanged()

                findViewById<ImageButton>(R.id.sub_btn4).visibility = View.GONE
                findViewById<ImageButton>(R.id.add_btn4).visibility = View.GONE
                findViewById<ImageButton>(R.id.save_btn4).visibility = View.VISIBLE
            }
            "2005" -> {
                tagListModel?.tagList!![4].list?.map { it.edit = true }
                flowLayout5.adapter.notifyDataChanged()

                findViewById<ImageButton>(R.id.sub_btn5).visibility = View.GONE
                findViewById<ImageButton>(R.id.add_btn5).visibility = View.GONE
                findViewById<ImageButton>(R.id.save_btn5).visibility = View.VISIBLE
            }
            "2006" -> {
                tagListModel?.tagList!![5].list?.map { it.edit = true }
                flowLayout6.adapter.notifyDataChanged()

                findViewById<ImageButton>(R.id.sub_btn6).visibility = View.GONE
                findViewById<ImageButton>(R.id.add_btn6).visibility = View.GONE
                findViewById<ImageButton>(R.id.save_btn6).visibility = View.VISIBLE
            }

        }

    }

    /**
     * A single instance kept for the activity's life. addBtnClick adds it for section "2003", and
     * removeSearchFragment takes it out.
     */
    var searchFragment = SearchFragment()
    /**
     * Asks for a new tag name and sends it with the section's typeId. Section "2003" instead shows
     * searchFragment in search_fragment_container and opens no dialog.
     */
    fun addBtnClick(view: View) {
        var typeId = ""
        when (view.tag as String) {
            "2001" -> {
                typeId = tagListModel?.tagList!![0].typeId.toString()
            }
            "2002" -> {
                typeId = tagListModel?.tagList!![1].typeId.toString()
            }
            "2003" -> {

                val transaction = supportFragmentManager.beginTransaction();

                transaction.add(R.id.search_fragment_container, searchFragment)
                transaction.commit()

                return
            }
            "2004" -> {
                typeId = tagListModel?.tagList!![3].typeId.toString()
            }
            "2005" -> {
                typeId = tagListModel?.tagList!![4].typeId.toString()
            }
            "2006" -> {
                typeId = tagListModel?.tagList!![5].typeId.toString()
            }

        }
        // A view tag that matched no branch leaves typeId empty, so no dialog opens.
        if (typeId.isEmpty()) {
            return
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        // Not cancelable, so back presses and outside touches leave it open; only its two buttons
        // close it.
        builder.setCancelable(false)
        builder.setTitle(resources.getString(R.string.inputlabel))
        // Set up the input
        val input = EditText(this)
        input.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        );
        builder.setView(input)

        // Set up the buttons
        builder.setPositiveButton(
            resources.getString(R.string.comfirm),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // An empty input just closes the dialog, with no request.
                    if (input.text.length > 0) {
                        addTag(input.text.toString(), typeId)
                    }
                }
        })
        builder.setNegativeButton(resources.getString(R.string.cancel), CancelClickListener)
        builder.show()
    }

    /**
     * Undoes the add that addBtnClick performs for section "2003".
     */
    fun removeSearchFragment() {
        val transaction = supportFragmentManager.beginTransaction();

        transaction.remove(searchFragment)
        transaction.commit()
    }

    /**
     * Leaves edit mode for one section and restores its sub and add buttons. Then it deletes every
     * tag in deleteModels in one request, including tags marked in other sections.
     */
    @Throws(JSONException::class)
    fun saveBtnClick(view: View) {
        when (view.tag as String) {
            "2001" -> {
                tagListModel?.tagList!![0].list?.map { it.edit = false }
                flowLayout1.adapter.notifyDataChanged()

                findViewById<ImageButton>(R.id.sub_btn1).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.add_btn1).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.save_btn1).visibility = View.GONE
            }
            "2002" -> {
                tagListModel?.tagList!![1].list?.map { it.edit = false }
                flowLayout2.adapter.notifyDataChanged()

                findViewById<ImageButton>(R.id.sub_btn2).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.add_btn2).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.save_btn2).visibility = View.GONE
            }
            "2003" -> {
                tagListModel?.tagList!![2].list?.map { it.edit = false }
                flowLayout3.adapter.notifyDataChanged()

                findViewById<ImageButton>(R.id.sub_btn3).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.add_btn3).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.save_btn3).visibility = View.GONE
            }
            "2004" -> {
                tagListModel?.tagList!![3].list?.map { it.edit = false }
                flowLayout4.adapter.notifyDataChanged()

                findViewById<ImageButton>(R.id.sub_btn4).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.add_btn4).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.save_btn4).visibility = View.GONE
            }
            "2005" -> {
                tagListModel?.tagList!![4].list?.map { it.edit = false }
                flowLayout5.adapter.notifyDataChanged()

                findViewById<ImageButton>(R.id.sub_btn5).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.add_btn5).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.save_btn5).visibility = View.GONE
            }
            "2006" -> {
                tagListModel?.tagList!![5].list?.map { it.edit = false }
                flowLayout6.adapter.notifyDataChanged()

                findViewById<ImageButton>(R.id.sub_btn6).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.add_btn6).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.save_btn6).visibility = View.GONE
            }

        }

        // With nothing marked, no request is sent and the loading popup is never shown.
        if (deleteModels.size <= 0) {
            return
        }

        // Ids are joined by commas; for example, tags with ids 5 and 9 give "5,9".
        val ids = deleteModels.joinToString(",", "", "") {
            it.id.toString()
        }

        loadingView.show()
        // Unlike addTag and requestTagList, a missing user or token throws here instead of
        // skipping the request.
        NetworkManager.deleteTag(
            ids,
            UserController.globalUser()?.token!!,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    loadingView.dismiss()
                    Toast.makeText(this@EditTagActivity, e.message, Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call, response: Response) {
                    // Replaced before the reload, so tags already deleted are not sent again on
                    // the next save.
                    deleteModels = ArrayList<TagModel>()
                    reloadKeepingSelection()
                }
            })
    }

    /**
     * Assigned in onCreate; it must exist before any request method runs.
     */
    lateinit var loadingView: TuneLoadingView

    lateinit var flowLayout1: TagFlowLayout
    lateinit var flowLayout2: TagFlowLayout
    lateinit var flowLayout3: TagFlowLayout
    lateinit var flowLayout4: TagFlowLayout
    lateinit var flowLayout5: TagFlowLayout
    lateinit var flowLayout6: TagFlowLayout
    lateinit var remarkEditText: EditText

    /**
     * Null until a tag list is assigned. Section handlers dereference it with !!, so a button
     * press before then throws.
     */
    var tagListModel: TagListModel? = null

}

/**
 * Draws one section's tags and records selection or deletion marks in the models. When built by
 * adapterWithArray, array and datas hold the same tags in the same order, and setSelected indexes
 * array by position. context must be an EditTagActivity, because setSelected casts it.
 */
class TagSelectionAdapter(
    private val context: Context,
    private val array: ArrayList<TagModel>,
    datas: List<TagModel>
) : TagAdapter<TagModel>(datas) {
    /**
     * Inflates a fresh titlebutton TextView for every call. A null edit flag throws.
     */
    override fun getView(parent: FlowLayout, position: Int, model: TagModel): View {

        var inflater = (context as Activity).layoutInflater
        val textView: TextView =
            inflater.inflate(R.layout.titlebutton, parent, false) as TextView

        if (model.edit!!) {

        } else {
            textView.text = model.name
        }

        // In edit mode the name is not set, and a delete icon is drawn at the start with 16px
        // padding.
        if (model.edit!!) {

            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(context, R.drawable.ic_delete),
                null,
                null,
                null
            )
            textView.compoundDrawablePadding = 16;
        }

        return textView
    }


    /**
     * Toggles state by id. A tag already in deleteModels is unmarked, a tag in edit mode is marked
     * for deletion, and otherwise the tag is recorded as selected. Example in edit mode: the first
     * call adds the tag with selected 0, and a second call finds its id and removes it.
     */
    override fun setSelected(position: Int, model: TagModel) {
        var found: Boolean = false

        for (targetModel in (context as EditTagActivity).deleteModels) {
            // Matches by id rather than identity, so a new copy of a marked tag after a reload
            // still counts. A null id on either side throws.
            if (model.id!! == targetModel.id!!) {
                found = true
                break
            }
        }
        if (found) {
            model.selected = 0

            // Removal uses equality with array[position], so an entry found by id goes only if it
            // also equals that element.
            context.deleteModels.remove(array.get(position))

        } else {
            // The edit flag is read from array, while selected is written to model; both refer to
            // the same position.
            if (array.get(position).edit!!) {
                model.selected = 0
                context.deleteModels.add(array.get(position))
            } else {
                model.selected = 1
            }
        }

    }
}
