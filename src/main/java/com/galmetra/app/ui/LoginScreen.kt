/*
 * Collects a server address, an HTTPS choice, an optional access code, a user name and a password,
 * and hands them to the library store's login in a coroutine. All fields are local remembered
 * state. Only the library snapshot comes from the store, and it supplies the loading flag that
 * disables the button and the error text shown under the fields. Any edit, including a switch
 * toggle, clears that error through clearError.
 */
package com.galmetra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.galmetra.app.data.EditableServerInput
import kotlinx.coroutines.launch

@Composable
fun LoginScreen() {
    val container = LocalAppContainer.current
    val library by container.library.state.collectAsState()
    // The login coroutine belongs to this screen's composition and is cancelled if the screen
    // leaves it before login returns.
    val scope = rememberCoroutineScope()
    // The address starts empty and HTTPS starts off; both travel together in one value.
    var server by remember { mutableStateOf(EditableServerInput(address = "", useHttps = false)) }
    var accessCode by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Starts on and is passed to login as its last argument.
    var rememberSession by remember { mutableStateOf(true) }
    // Any edit clears the last login error, which described the fields as they were.
    val edited: () -> Unit = { if (library.errorMessage != null) container.library.clearError() }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("飞牛音乐", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(
            "连接你的 NAS 音乐库",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The URI keyboard only changes the soft keyboard; the text is not checked here.
        OutlinedTextField(
            value = server.address,
            onValueChange = { server = server.copy(address = it); edited() },
            label = { Text("NAS 地址") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )
        // The scheme is kept apart from the address text, so toggling it never rewrites what was typed.
        SwitchRow("HTTPS", server.useHttps) { server = server.copy(useHttps = it); edited() }
        // An unused code stays an empty string and is passed to login as it is.
        OutlinedTextField(
            value = accessCode,
            onValueChange = { accessCode = it; edited() },
            label = { Text("访问码") },
            placeholder = { Text("可选") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = username,
            onValueChange = { username = it; edited() },
            label = { Text("用户名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Masked on screen only; the state holds the plain text.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; edited() },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // Toggling this clears a shown error just as the text fields do.
        SwitchRow("记住登录", rememberSession) { rememberSession = it; edited() }
        // Shows any non-null errorMessage from the snapshot, not only login failures.
        library.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        // The button stays disabled while a login is running, so a second tap cannot start another.
        Button(
            onClick = {
                scope.launch {
                    // Arguments go by position in this order, so keep them in step with login's
                    // parameter list; the raw field text is sent untrimmed.
                    container.library.login(
                        server.address,
                        server.useHttps,
                        accessCode,
                        username,
                        password,
                        rememberSession,
                    )
                }
            },
            enabled = !library.isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // LocalContentColor makes the spinner match the disabled button's text colour while
            // loading; only isLoading gates the button, so empty fields can still be submitted.
            if (library.isLoading) {
                CircularProgressIndicator(Modifier.size(18.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
                Spacer(Modifier.size(10.dp))
            }
            Text("登录")
        }
    }
}

/**
 * The whole row is the toggle, so tapping the label flips the switch too.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // A null callback leaves the tap to the row's toggleable, so one tap flips the value once
        // and accessibility sees a single switch.
        Switch(checked = checked, onCheckedChange = null)
    }
}
