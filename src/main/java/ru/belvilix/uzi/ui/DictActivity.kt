/*
 * Edits one of two string lists kept in the app prefs, chosen by the kind extra that intent() puts
 * on the launch Intent. The in-memory items list is the working copy. Each add or confirmed delete
 * changes it, writes it back through save(), then calls render() to give the private adapter a
 * fresh snapshot and show or hide the empty view.
 */
package ru.belvilix.uzi.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import ru.belvilix.uzi.App
import ru.belvilix.uzi.R
import ru.belvilix.uzi.databinding.ActivityDictBinding
import ru.belvilix.uzi.databinding.ItemDictBinding

/** Manage an editable list of dictionary values (workplaces or devices) kept
 *  in the app prefs. Add items, view the list, delete items after a
 *  confirmation dialog. */
class DictActivity : AppCompatActivity() {

    private lateinit var b: ActivityDictBinding
    private lateinit var kind: String
    /**
     * Working copy of the chosen list, filled from prefs in onCreate before the first render.
     */
    private var items: MutableList<String> = mutableListOf()
    private lateinit var adapter: DictAdapter

    private val app get() = application as App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to workplaces. Because load, save and the title only test for
        // KIND_DEVICES, any other string also acts as workplaces.
        kind = intent.getStringExtra(EXTRA_KIND) ?: KIND_WORKPLACES
        b = ActivityDictBinding.inflate(layoutInflater)
        setContentView(b.root)
        setSupportActionBar(b.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        b.toolbar.setNavigationOnClickListener { finish() }
        b.toolbar.title = getString(
            if (kind == KIND_DEVICES) R.string.devices_title else R.string.workplaces_title
        )
        // Must run after kind is set, because load picks the prefs list by kind.
        items = load().toMutableList()
        adapter = DictAdapter { name -> confirmDelete(name) }
        b.recycler.layoutManager = LinearLayoutManager(this)
        b.recycler.adapter = adapter
        render()
        b.addButton.setOnClickListener { add() }
        b.newItemEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { add(); true } else false
        }
    }

    private fun load(): List<String> =
        if (kind == KIND_DEVICES) app.prefs.devices else app.prefs.workplaces

    private fun save() {
        if (kind == KIND_DEVICES) app.prefs.devices = items else app.prefs.workplaces = items
    }

    private fun add() {
        // Input is trimmed, so "  Lab 2 " is stored as "Lab 2". Null text becomes an empty string,
        // which the next line ignores.
        val v = b.newItemEdit.text?.toString()?.trim().orEmpty()
        if (v.isBlank()) return
        // The duplicate check ignores case, so "lab 2" is rejected when "Lab 2" exists. The typed
        // text stays in the field so it can be edited.
        if (items.any { it.equals(v, ignoreCase = true) }) {
            Snackbar.make(b.root, R.string.dict_exists, Snackbar.LENGTH_SHORT).show()
            return
        }
        items.add(v)
        // The list is written to prefs before the field is cleared and the view redrawn.
        save()
        b.newItemEdit.setText("")
        render()
    }

    private fun confirmDelete(value: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.action_delete)
            .setMessage(value)
            .setPositiveButton(R.string.action_delete) { _, _ ->
                items.remove(value)
                save()
                render()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun render() {
        // toList hands the adapter a separate snapshot, so later changes to items don't show until
        // the next render.
        adapter.submit(items.toList())
        b.emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private class DictAdapter(
        private val onDelete: (String) -> Unit
    ) : RecyclerView.Adapter<DictAdapter.Holder>() {

        private var list: List<String> = emptyList()

        fun submit(newList: List<String>) {
            list = newList
            // Every submit redraws the whole list, with no per-row change tracking.
            notifyDataSetChanged()
        }

        class Holder(val b: ItemDictBinding) : RecyclerView.ViewHolder(b.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemDictBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            ))

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = list[position]
            holder.b.nameText.text = item
            // The button passes the row's text, and the confirm dialog then removes the first
            // entry equal to it.
            holder.b.deleteButton.setOnClickListener { onDelete(item) }
        }
    }

    companion object {
        const val EXTRA_KIND = "kind"
        const val KIND_WORKPLACES = "workplaces"
        const val KIND_DEVICES = "devices"

        /**
         * Builds the launch Intent. Pass KIND_WORKPLACES or KIND_DEVICES as kind.
         */
        fun intent(context: Context, kind: String): Intent =
            Intent(context, DictActivity::class.java).putExtra(EXTRA_KIND, kind)
    }
}
