/*
 * Builds the leave and payslip screen once both results exist. The leave result arrives through
 * the constructor (okL, jsonL) and the payroll result through invoke. Both sections always render.
 * A section whose request failed or returned no items shows a placeholder card.
 */
package com.elvavik.employee

import org.json.JSONArray
import org.json.JSONObject

class LeavesPayrollCallback(private val okL: Boolean, private val silent: Boolean, private val host: HomeActivity, private val jsonL: JSONObject?) : (Boolean, JSONObject?, String?) -> Unit {
    override fun invoke(okP: Boolean, jsonP: JSONObject?, errP: String?) {
        // Current content is kept only when both requests failed and silent is set. A single
        // failure still redraws, with that section empty.
        if (!okL && !okP && silent) return
        host.listLeavesPay.removeAllViews()
        host.addSectionHeader(host.listLeavesPay, "Leave Applications")
        val leaves = if (okL && jsonL != null) jsonL.optJSONArray("leaves") ?: JSONArray() else JSONArray()
        if (leaves.length() == 0) {
            host.addInfoCard(host.listLeavesPay, "No leave requests", "Tap Apply Leave above to request time off.")
        }
        // At most 20 leave cards are shown.
        for (i in 0 until Math.min(leaves.length(), 20)) {
            val l = leaves.getJSONObject(i)
            host.addInfoCard(host.listLeavesPay, "${l.optString("leave_type_name")} (${l.optString("status")})", "${l.optString("start_date")} to ${l.optString("end_date")} (${l.optString("total_days")} days)\nReason: ${l.optString("reason")}")
        }
        host.addSectionHeader(host.listLeavesPay, "Monthly Payslips")
        val payroll = if (okP && jsonP != null) jsonP.optJSONArray("payroll") ?: JSONArray() else JSONArray()
        if (payroll.length() == 0) {
            host.addInfoCard(host.listLeavesPay, "No payslips generated yet", "")
        }
        // At most 12 payslip cards are shown.
        for (i in 0 until Math.min(payroll.length(), 12)) {
            val p = payroll.getJSONObject(i)
            val desc = "${p.optString("full_name")} • Status: ${p.optString("payment_status")}\nPresent: ${p.optString("present_days")}/${p.optString("working_days")} • LOP: ${p.optString("lop_days")}\nBasic: ₹${p.optString("basic_salary")} + Allow: ₹${p.optString("allowances")} - Ded: ₹${p.optString("tax_pf")}"
            // optInt makes a missing month or year show as 0.
            host.addInfoCard(host.listLeavesPay, "Payslip ${p.optInt("pay_month")}/${p.optInt("pay_year")} — ₹${p.optString("net_salary")}", desc)
        }
    }
}
