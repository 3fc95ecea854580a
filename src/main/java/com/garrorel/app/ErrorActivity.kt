package com.garrorel.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button

/**
 * Started in a new task by CoralApp's crash handler after the app failed; the button starts the
 * app again from MainActivity.
 */
class ErrorActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)
        findViewById<Button>(R.id.btnRestart).setOnClickListener {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
        }
    }
}
