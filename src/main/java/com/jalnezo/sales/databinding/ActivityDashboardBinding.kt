/*
 * Binds the dashboard layout. inflate builds the view tree with no parent, and the constructor
 * looks up the welcome text, the status text and both work buttons, throwing at once if any id is
 * absent.
 */
package com.jalnezo.sales.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.jalnezo.sales.R

class ActivityDashboardBinding(val root: View) {
    val tvWelcome: TextView = root.requireViewById(R.id.tvWelcome)
    val tvSessionStatus: TextView = root.requireViewById(R.id.tvSessionStatus)
    val btnStartWork: Button = root.requireViewById(R.id.btnStartWork)
    val btnStopWork: Button = root.requireViewById(R.id.btnStopWork)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityDashboardBinding(inflater.inflate(R.layout.activity_dashboard, null))
    }
}
