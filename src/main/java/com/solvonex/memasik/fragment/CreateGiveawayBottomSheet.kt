/*
 * Bottom sheet where the user sets up a giveaway by entering a prize amount in memecoins and
 * picking a duration. The amount is edited in a text field and with plus and minus buttons that
 * step by 30. A typed value is clamped to 10000 once typing pauses for 500 ms, and the minus
 * button never goes below 100. The picker index chooses an entry in hourOptions, so the picker
 * labels and that list must stay in the same order. On confirm, if the balance in AppPreferences
 * covers the amount, the listener passed to setListener receives the amount and the duration in
 * milliseconds; otherwise the shop screen opens with the shortfall.
 */
package com.solvonex.memasik.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solvonex.memasik.R
import com.solvonex.memasik.activity.SingleFragmentActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import storage.AppPreferences
import app.api.mapper.ResponseCallback

class CreateGiveawayBottomSheet(): BottomSheetDialogFragment(){

    private lateinit var picker: NumberPicker
    private lateinit var etPrizeSize: EditText
    private lateinit var ivMinus: ImageView
    private lateinit var ivPlus: ImageView
    private lateinit var tvCreateGiveaway: TextView
    private lateinit var ivClose: ImageView
    private lateinit var tvBalance: TextView
    private var listener: ResponseCallback<Pair<Int, Long>>? = null

    /**
     * Durations in hours for picker indices 0..5. setupPicker builds its labels in this same
     * order, and onCreateGiveawayClick reads this list with picker.value.
     */
    private val hourOptions = listOf(6, 12, 24, 48, 96, 144)

    /**
     * Created in onCreate, before any view exists, so the later non-null assertions in the click
     * handler rely on that order.
     */
    private var session: AppPreferences? = null

    /**
     * Holds the pending clamp check so that each new edit can cancel the one before it.
     */
    private var debounceJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = AppPreferences(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view : View = inflater.inflate(R.layout.fragment_bottom_giveaway,container, false)
        picker = view.findViewById(R.id.picker)
        etPrizeSize = view.findViewById(R.id.et_memecoins)
        ivMinus = view.findViewById(R.id.iv_minus)
        ivPlus = view.findViewById(R.id.iv_add)
        tvCreateGiveaway = view.findViewById(R.id.tv_create_giveaway)
        ivClose = view.findViewById(R.id.iv_back)
        tvBalance = view.findViewById(R.id.profile_balance)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupPicker()

        tvBalance.text = session?.getCash()?.toInt().toString()

        // input memecoins with debounce when input stops 500 ms set limit if needed
        etPrizeSize.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // Cancel previous debounce
                debounceJob?.cancel()
                // Launch new debounce
                debounceJob = lifecycleScope.launch {
                    delay(500)
                    // The text is read after the delay, so the check sees the latest input and not
                    // the text at the time of the keystroke.
                    val value = editable.toString()
                    if(value.isNotEmpty()) {
                        // Parsing as BigInteger lets digit strings too long for an Int, such as
                        // "99999999999", still count as over the limit. Non-numeric text gives
                        // null and is left as it is. The setText below schedules one more check,
                        // which finds 10000 and stops.
                        if (value.toBigIntegerOrNull()?.let { it > 10000.toBigInteger() } == true) {
                            etPrizeSize.setText(10000.toString())
                        }
                    }
                }
            }
        })

        ivPlus.setOnClickListener(::incrementPrize)

        ivMinus.setOnClickListener(::decrementPrize)

        ivClose.setOnClickListener(::onCloseClick)

        tvCreateGiveaway.setOnClickListener(::onCreateGiveawayClick)
    }

    fun setupPicker(){
        // Shadows the field with display labels, one per entry of the hours list: 6 h, 12 h, then
        // 1, 2, 4 and 6 days (24, 48, 96 and 144 hours).
        val hourOptions = listOf(
            requireContext().resources.getQuantityString(R.plurals.hours_giveaway_plurals, 6, 6),
            requireContext().resources.getQuantityString(R.plurals.hours_giveaway_plurals, 12, 12),
            requireContext().resources.getQuantityString(R.plurals.days_giveaway_plurals, 1, 1),
            requireContext().resources.getQuantityString(R.plurals.days_giveaway_plurals, 2, 2),
            requireContext().resources.getQuantityString(R.plurals.days_giveaway_plurals, 4, 4),
            requireContext().resources.getQuantityString(R.plurals.days_giveaway_plurals, 6, 6)
        )
        picker.minValue = 0
        picker.maxValue = hourOptions.lastIndex
        // Index 1 is the default, which is 12 hours.
        picker.value = 1
        picker.wrapSelectorWheel = true
        picker.displayedValues = hourOptions.toTypedArray()
    }

    /**
     * The callback is invoked only after a confirm that the balance covers, with the amount and
     * the duration in milliseconds.
     */
    fun setListener(listener: ResponseCallback<Pair<Int, Long>>?){
        this.listener = listener
    }


// ----------------------- listener functions ------------------------------------------------


    private fun incrementPrize(view: View){
        // Empty or non-numeric text counts as 0, so the first tap on an empty field gives 30.
        var currentValue = etPrizeSize.text.toString().toIntOrNull() ?: 0
        currentValue += 30
        etPrizeSize.setText(currentValue.toString())
    }

    private fun decrementPrize(view: View){
        var currentValue = etPrizeSize.text.toString().toIntOrNull() ?: 0

        // Anything at or below 130 snaps to the minimum of 100. For example, 150 becomes 120, 125
        // becomes 100 and empty text becomes 100.
        if (currentValue <= 100 + 30) {
            etPrizeSize.setText(100.toString())
        } else {
            currentValue -= 30
            etPrizeSize.setText(currentValue.toString())
        }
    }

    private fun onCreateGiveawayClick(view: View){
        // Non-numeric text becomes 0 and falls into the below-100 branch.
        val rank = etPrizeSize.text.toString().toIntOrNull() ?: 0
        // Only amounts from 100 to 10000 go on. Amounts below 100 are reset to 100, and amounts
        // above 10000 are left to the text watcher's clamp.
        if(rank in 100..10000) {
            if (session!!.getCash().toInt() >= rank) {
                val selectedHours = hourOptions[picker.value]
                // Example: index 2 gives 24 h, which is 86,400,000 ms. The largest option, 144 h,
                // gives 518,400,000, which still fits in an Int.
                val timeInMilli = selectedHours * 60 * 60 * 1000
                listener?.onResponse(Pair(rank, timeInMilli.toLong()))
                this@CreateGiveawayBottomSheet.dismiss()
            } else {
                // The shop receives "need" as the amount minus the balance. For example, a prize
                // of 500 with a balance of 320 gives 180.
                val intent = Intent(context, SingleFragmentActivity::class.java)
                    .putExtra("fragment", "shop")
                startActivity(intent.putExtra("need", rank - session!!.getCash().toInt()))
                this@CreateGiveawayBottomSheet.dismiss()
            }
        }
        else if(rank < 100) etPrizeSize.setText(100.toString())
    }

    private fun onCloseClick(view: View){
        this@CreateGiveawayBottomSheet.dismiss()
    }
}
