/*
 * A toolbar screen that inflates activity_policy, sets its Toolbar as the action bar with the
 * policy title and an up arrow, and closes when that arrow is tapped.
 */
package com.veldelix.utils

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.veldelix.R

/**
 * Shows the privacy policy text from R.string.policy_text. Opened from the drawer in MainActivity.
 */
class PolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Must follow setSupportActionBar, which supplies the action bar these calls use.
        supportActionBar!!.setTitle(R.string.policy_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow reports android.R.id.home, and finish returns to the screen underneath.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
