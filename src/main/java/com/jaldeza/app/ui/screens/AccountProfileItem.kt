/*
 * Renders one card of a lazy list that is either a sign-in/registration form or a signed-in
 * profile panel, chosen by the shared loggedIn flag. All form text, mode flags and progress flags
 * are caller-owned MutableState holders, so every edit here is seen by the caller and every
 * outside change recomposes the card. The submit button runs viewModel.register or viewModel.login
 * in the supplied coroutine scope, holds isSubmitting true for the duration, then either sets
 * loggedIn and shows a snackbar or writes the failure text into message. The profile panel only
 * raises showClearCacheConfirm and reads isRefreshingCache to lock its buttons, while logout goes
 * through viewModel.logout before clearing loggedIn.
 */
package com.jaldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.ui.theme.CatedralDivider
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralSurface
import com.jaldeza.app.ui.theme.CatedralWhite
import com.jaldeza.app.ui.viewmodel.MainViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: each constructor argument is a holder or service supplied by the
 * caller, so every write made here goes straight back to the caller's state.
 */
internal class AccountProfileItem(
    private val loggedIn: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val viewModel: MainViewModel,
    private val isRegisterMode: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val message: MutableState<String?>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val passwordVisible: MutableState<Boolean>,
    private val isSubmitting: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val sessionManager: SessionManager,
    private val isRefreshingCache: MutableState<Boolean>,
    private val showClearCacheConfirm: MutableState<Boolean>
) {

    /**
     * Declared as a LazyItemScope extension so it is called inside a lazy list item, though the
     * body uses no member of that scope. Which of the two cards appears depends only on
     * loggedIn.value when the item composes.
     */
    @Composable
    fun LazyItemScope.Content() {
        if (!loggedIn.value) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(CatedralSurface)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The heading, the email label, the button text and the toggle link all read
                // isRegisterMode, so flipping that one flag relabels the whole form at once.
                Text(
                    text = if (isRegisterMode.value) "Crear cuenta en Catedral Musical" else "Iniciar sesión",
                    color = CatedralWhite,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )

                // The name field exists only in register mode, but name.value is not cleared when
                // the mode flips, so text typed earlier is still sent if the user switches back to
                // registering.
                if (isRegisterMode.value) {
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = {
                            name.value = it
                            message.value = null
                        },
                        label = { Text("Nombre") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = CatedralWhite,
                            unfocusedTextColor = CatedralWhite,
                            focusedBorderColor = CatedralOrange,
                            unfocusedBorderColor = CatedralDivider
                        )
                    )
                }

                // Each field's onValueChange also sets message to null, so an old error disappears
                // as soon as the user edits any input.
                OutlinedTextField(
                    value = email.value,
                    onValueChange = {
                        email.value = it
                        message.value = null
                    },
                    label = { Text(if (isRegisterMode.value) "Correo electrónico" else "Correo") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = CatedralWhite,
                        unfocusedTextColor = CatedralWhite,
                        focusedBorderColor = CatedralOrange,
                        unfocusedBorderColor = CatedralDivider
                    )
                )

                // The visual transformation masks the password unless passwordVisible is true,
                // while password.value always holds the plain text that is submitted.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = {
                        password.value = it
                        message.value = null
                    },
                    label = { Text("Contraseña") },
                    trailingIcon = {
                        TextButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                            // The trailing button names the action it will take: "Ver" while the
                            // text is masked, "Ocultar" while it is shown.
                            Text(if (passwordVisible.value) "Ocultar" else "Ver", color = CatedralOrange)
                        }
                    },
                    supportingText = if (isRegisterMode.value) {
                        { Text("Usa una contraseña segura", fontSize = 11.sp) }
                    } else null,
                    visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = CatedralWhite,
                        unfocusedTextColor = CatedralWhite,
                        focusedBorderColor = CatedralOrange,
                        unfocusedBorderColor = CatedralDivider
                    )
                )

                // Shows the last failure text; if the failure's exception has a null message,
                // message stays null and nothing is shown.
                message.value?.let {
                    Text(it, color = CatedralOrange, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }

                Button(
                    onClick = {
                        scope.launch {
                            // Setting isSubmitting before the suspending call disables both the
                            // submit button and the mode toggle, so a second request or a mode
                            // switch cannot start while one is in flight.
                            isSubmitting.value = true
                            message.value = null
                            // The mode is read when the coroutine runs; name and email are
                            // trimmed, but the password is passed untouched, so surrounding spaces
                            // stay part of it.
                            val result = if (isRegisterMode.value) {
                                viewModel.register(name.value.trim(), email.value.trim(), password.value)
                            } else {
                                viewModel.login(email.value.trim(), password.value)
                            }
                            // Cleared before the result is inspected, so the button re-enables on
                            // failure as well as success.
                            isSubmitting.value = false
                            // Both branches expect a Kotlin Result: success flips loggedIn, which
                            // swaps this card to the profile branch on the next recomposition, and
                            // failure stores the exception's message for display.
                            result
                                .onSuccess {
                                    loggedIn.value = true
                                    // showSnackbar suspends until the snackbar is dismissed or
                                    // times out, which only holds this launched coroutine and not
                                    // the UI.
                                    snackbarHostState.showSnackbar("Sesión iniciada")
                                }
                                .onFailure { message.value = it.message }
                        }
                    },
                    enabled = !isSubmitting.value,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(CatedralOrange)
                ) {
                    // While a request runs, an 18 dp spinner and an 8 dp gap come before the label
                    // inside the same button.
                    if (isSubmitting.value) {
                        CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        if (isRegisterMode.value) "Crear cuenta" else "Entrar",
                        color = Color.White, fontWeight = FontWeight.Bold
                    )
                }

                // Switching modes also clears message, so an error from a failed login is not
                // shown under the registration form.
                TextButton(
                    onClick = {
                        isRegisterMode.value = !isRegisterMode.value
                        message.value = null
                    },
                    enabled = !isSubmitting.value
                ) {
                    // The link names the other mode: in register mode it offers sign-in, otherwise
                    // registration.
                    Text(
                        if (isRegisterMode.value) "¿Ya tienes cuenta? Inicia sesión" else "¿No tienes cuenta? Regístrate",
                        color = CatedralOrange
                    )
                }
            }
        } else {
            // Shown once loggedIn is true; name and email are read from sessionManager on each
            // composition, not from the form fields.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(CatedralSurface)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Column {
                    // A null or blank stored name falls back to the fixed label, so a name of "
                    // " shows "Usuario Catedral Musical"; a null email renders as an empty line.
                    Text(
                        text = sessionManager.getUserName().orEmpty().ifBlank { "Usuario Catedral Musical" },
                        color = CatedralWhite,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = sessionManager.getUserEmail().orEmpty(),
                        color = CatedralMuted,
                        fontSize = 13.sp
                    )
                }

                HorizontalDivider(color = CatedralDivider)

                // Only opens the confirmation step by setting showClearCacheConfirm; it stays
                // disabled while isRefreshingCache is true so a refresh cannot be asked for twice.
                Button(
                    onClick = { showClearCacheConfirm.value = true },
                    enabled = !isRefreshingCache.value,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(CatedralOrange)
                ) {
                    // The label and spinner follow isRefreshingCache, so the button shows progress
                    // for as long as the caller keeps that flag set.
                    if (isRefreshingCache.value) {
                        CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        if (isRefreshingCache.value) "Actualizando cache..." else "Limpiar cache y actualizar datos",
                        color = Color.White, fontWeight = FontWeight.Bold
                    )
                }

                // viewModel.logout runs first and then loggedIn is cleared, returning the card to
                // the sign-in form. The button is disabled during a cache refresh, so logout
                // cannot start while one is running.
                OutlinedButton(
                    onClick = { viewModel.logout(); loggedIn.value = false },
                    enabled = !isRefreshingCache.value,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp)
                ) { Text("Cerrar sesión", color = CatedralOrange, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}
