/*
 * Shows a single-choice dialog in which each option is a radio button with an image and a label.
 * newInstance packs the configuration into the arguments bundle, onCreate reads it back into
 * fields, and onCreateDialog builds an AlertDialog with one radio button per option name. Each
 * option's image and label are looked up as a drawable and a string resource of the lowercased
 * option name. A map from generated view ids to option names turns radio checks into option
 * callbacks. Selection and button clicks go to the listener set through setListener, tagged with
 * the fragment's own tag.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import app.device.AppUtils.dpToPx
import app.logging.AppLogger
import eu.obrazo.skygdandroid.R
import java.util.ArrayList

class SingleChoiceWithImagesDialogFragment : LoggingFragment() {
    private lateinit var options: ArrayList<String>
    private lateinit var title: String
    private lateinit var subtitle: String
    private lateinit var dialogTag: String
    private var themeResId = 0
    /**
     * Maps each radio button's generated view id to its option name. It is assigned only when
     * there is at least one option; with no options no radio button exists, so onRadioChecked is
     * never reached.
     */
    private lateinit var radioButtons: MutableMap<Int, String>

    private var listener: Listener? = null
    private var hasNegativeButton: Boolean = true
    private lateinit var negativeButtonText: String
    private var hasPositiveButton: Boolean = true
    private lateinit var positiveButtonText: String

    private lateinit var logger: AppLogger

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger = AppLogger.getLogger(this.javaClass.name)
        logger.log("onCreate")
        // The `!!` reads throw if a key is absent, so the fragment must be created through
        // newInstance, which puts every key. The boolean reads default to false if a key is
        // missing.
        title = requireArguments().getString(KEY_TITLE)!!
        subtitle = requireArguments().getString(KEY_SUBTITLE)!!
        options = requireArguments().getStringArrayList(KEY_OPTIONS)!!
        dialogTag = requireArguments().getString(KEY_TAG)!!
        themeResId = requireArguments().getInt(KEY_THEME)
        hasNegativeButton = requireArguments().getBoolean(KEY_NEGATIVE_BUTTON)
        hasPositiveButton = requireArguments().getBoolean(KEY_POSITIVE_BUTTON)
        negativeButtonText = requireArguments().getString(KEY_NEGATIVE_BUTTON_TEXT)!!
        positiveButtonText = requireArguments().getString(KEY_POSITIVE_BUTTON_TEXT)!!
        logger.log("title:$title options:$options theme:$theme tag:$tag")
    }

    override fun onDestroyView() {
        logger.log("onDestroyView")
        // Clears the dialog's dismiss message before the fragment's view is torn down.
        dialog?.setDismissMessage(null)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The positive button is disabled every time the fragment starts. If hasPositiveButton was
        // false, getButton returns null and the safe call skips the step.
        val dialog: AlertDialog? = dialog as AlertDialog?
        dialog?.getButton(Dialog.BUTTON_POSITIVE)?.setEnabled(false)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        logger.log("onCreateDialog")
        val builder = AlertDialog.Builder(requireContext(), themeResId)
        builder.setTitle(title)
        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing the fragment's view property as root with attachToRoot false means the inflated
        // tree is not attached to that root.
        val view = inflater.inflate(
            R.layout.dialog_fragment_choice_with_images, view as ViewGroup?, false
        )
        val textViewTitle = view.findViewById<TextView>(R.id.textView)!!
        // An empty subtitle hides the text view entirely instead of leaving a blank line.
        if (subtitle.isNotEmpty())
            textViewTitle.text = subtitle
        else
            textViewTitle.visibility = View.GONE
        val group = view.findViewById<RadioGroup>(R.id.radioGroup)!!
        if (options.isNotEmpty()) {
            radioButtons = mutableMapOf()
            for ((index, option) in options.withIndex()) {
                val rdb = RadioButton(context)
                val params = RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT
                )
                // The 10dp spacing applies only between buttons. With three options, the first
                // gets a bottom margin only, the middle one gets both, and the last gets a top
                // margin only. A single option gets neither.
                if (index != 0)
                    params.topMargin = dpToPx(10, context!!).toInt()
                if (index != options.lastIndex) {
                    params.bottomMargin = dpToPx(10, context!!).toInt()
                }
                rdb.layoutParams = params
                rdb.layoutDirection = View.LAYOUT_DIRECTION_RTL
                // The option name is the resource name of both its image and its label
                val icon: Drawable? = ResourcesCompat.getDrawable(
                    resources,
                    resources.getIdentifier(option.lowercase(), "drawable", activity!!.packageName),
                    null
                )
                // getIdentifier returns 0 when no resource has that name, so an option without a
                // matching drawable fails here. setCompoundDrawables uses the bounds already on
                // the drawable, which is why they are set to 80dp square first.
                var dps = dpToPx(80, context)
                icon!!.setBounds(0, 0, dps.toInt(), dps.toInt())
                rdb.setCompoundDrawables(
                    icon, null, null, null
                )
                dps = dpToPx(20, context!!)
                rdb.compoundDrawablePadding = dps.toInt()
                // The label is a string resource with the same lowercased name as the image. It
                // fails the same way when that resource is missing.
                rdb.text = context!!.getString(
                    resources.getIdentifier(
                        option.lowercase(),
                        "string",
                        activity!!.packageName
                    )
                )
                rdb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                // A generated id keeps each button distinct inside the RadioGroup. The same id is
                // the key under which the option name is stored, so the checked id can be resolved
                // back to the option.
                rdb.id = RadioGroup.generateViewId()
                radioButtons[rdb.id] = option
                group.addView(rdb)
                // A 1dp grey divider follows every button except the last, so n options get n-1
                // dividers.
                if (index != options.lastIndex) {
                    val v = View(context)
                    dps = dpToPx(1, context)
                    v.layoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dps.toInt()
                    )
                    v.setBackgroundColor(resources.getColor(R.color.background_grey_color))
                    group.addView(v)
                }
            }
        }

        // Add the buttons
        builder.setView(view)
        if (hasNegativeButton) {
            builder.setNegativeButton(negativeButtonText) { _, _ ->

                onNegativeClicked()
            }
        }
        if (hasPositiveButton) {
            builder.setPositiveButton(positiveButtonText) { _, _ ->
                onPositiveClicked()
            }
        }
        // The listener fires on every change of selection, not only on confirmation.
        group.setOnCheckedChangeListener { radioGroup, i ->
            onRadioChecked(
                radioGroup,
                i
            )
        }
        val dialog = builder.create()
        // Taps outside the dialog do not dismiss it, so it closes only through its buttons or
        // other dismissal.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * Only ids present in the map are reported. RadioGroup reports -1 when its selection is
     * cleared, and that id is not a key, so it is ignored.
     */
    private fun onRadioChecked(group: RadioGroup, checkedId: Int) {
        if (radioButtons.keys.isNotEmpty()) {
            if (checkedId in radioButtons.keys) {
                listener?.onOptionSelected(radioButtons[checkedId], tag)
            }
        }
    }

    private fun onNegativeClicked() {
        listener?.onCancelled(tag)
    }

    private fun onPositiveClicked() {
        listener?.onConfirm(tag)
    }

    /**
     * The listener is not stored in the arguments, so a fragment recreated by the system has no
     * listener until this is called again.
     */
    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * onConfirm carries no option, so a caller that needs the chosen value must keep the last one
     * passed to onOptionSelected.
     */
    interface Listener {
        fun onConfirm(tag: String?)
        fun onCancelled(tag: String?)
        fun onOptionSelected(option: String?, tag: String?)
    }

    companion object {
        private const val KEY_TITLE = "SingleChoiceWithImagesDialogFragment.KEY_TITLE"
        private const val KEY_SUBTITLE = "SingleChoiceWithImagesDialogFragment.KEY_SUBTITLE"
        private const val KEY_TAG = "SingleChoiceWithImagesDialogFragment.KEY_TAG"
        private const val KEY_THEME = "SingleChoiceWithImagesDialogFragment.KEY_THEME"
        private const val KEY_OPTIONS = "SingleChoiceWithImagesDialogFragment.KEY_OPTIONS"
        private const val KEY_NEGATIVE_BUTTON = "SingleChoiceWithImagesDialogFragment.KEY_NEGATIVE_BUTTON"
        private const val KEY_POSITIVE_BUTTON = "SingleChoiceWithImagesDialogFragment.KEY_POSITIVE_BUTTON"
        private const val KEY_NEGATIVE_BUTTON_TEXT = "SingleChoiceWithImagesDialogFragment.KEY_NEGATIVE_BUTTON_TEXT"
        private const val KEY_POSITIVE_BUTTON_TEXT = "SingleChoiceWithImagesDialogFragment.KEY_POSITIVE_BUTTON_TEXT"

        /**
         * Puts every key that onCreate reads with `!!`. The options list's lowercased entries must
         * name both a drawable and a string resource.
         */
        @JvmStatic
        fun newInstance(
            title: String,
            options: ArrayList<String>,
            themeResId: Int,
            tag: String,
            hasNegativeButton: Boolean,
            hasPositiveButton: Boolean,
            subtitle: String,
            negativeButtonText: String,
            positiveButtonText: String
        ): SingleChoiceWithImagesDialogFragment {
            val frag = SingleChoiceWithImagesDialogFragment()
            val arguments = Bundle()
            arguments.putString(KEY_TITLE, title)
            arguments.putString(KEY_SUBTITLE, subtitle)
            arguments.putBoolean(KEY_NEGATIVE_BUTTON, hasNegativeButton)
            arguments.putString(KEY_NEGATIVE_BUTTON_TEXT, negativeButtonText)
            arguments.putBoolean(KEY_POSITIVE_BUTTON, hasPositiveButton)
            arguments.putString(KEY_POSITIVE_BUTTON_TEXT, positiveButtonText)
            arguments.putStringArrayList(KEY_OPTIONS, options)
            arguments.putString(KEY_TAG, tag)
            arguments.putInt(KEY_THEME, themeResId)
            frag.arguments = arguments
            return frag
        }
    }
}
