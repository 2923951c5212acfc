/*
 * Runs the first-launch flow, where a user either creates a new account key or enters an existing
 * one, and then signs in through AuthRepository. OnboardingScreen keeps all of the flow's mutable
 * state in remembered MutableState holders and picks the content for the current OnboardingStep.
 * The step composables hold no state and only receive plain values and callbacks. Those callbacks
 * are action objects built from the same holders, so any write they make recomposes this screen.
 * Sign-in goes through doLogin, which sets the shared loading flag and writes any failure into the
 * error state shown under every step.
 */
package com.obnerel.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obnerel.app.R
import com.obnerel.app.auth.AuthRepository
import com.obnerel.app.auth.AuthResult
import com.obnerel.app.ui.theme.TeixugoGold
import com.obnerel.app.ui.theme.TeixugoSurface
import com.obnerel.app.ui.theme.TeixugoTextMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun OnboardingScreen(
    authRepository: AuthRepository,
    onLoggedIn: () -> Unit
) {
    // The flow starts at CHOOSE. The holders use remember, not rememberSaveable, so they survive
    // recomposition but not leaving the composition or a configuration change. After such a change
    // the screen starts again at CHOOSE, with no generated key held here.
    val stepState = remember { mutableStateOf(OnboardingStep.CHOOSE) }
    // Stays null until a key is generated. The BACKUP branch turns null into an empty string
    // rather than failing.
    val generatedKeyState = remember { mutableStateOf<String?>(null) }
    val restoreInputState = remember { mutableStateOf("") }
    // Gates the Continue button on the backup step. It starts unchecked, so the user must tick the
    // box before signing in.
    val confirmedBackupState = remember { mutableStateOf(false) }
    // A null value means no message is shown. doLogin sets it back to null at the start of each
    // attempt, so an old failure never stays next to a new try.
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val isLoadingState = remember { mutableStateOf(false) }
    // The delegates only read the current values for rendering. The holders themselves are what
    // get passed to the actions and to doLogin, so writes go to the shared source.
    val step by stepState
    val errorMessage by errorMessageState
    val isLoading by isLoadingState
    // The scope is tied to this composition. Coroutines launched on it by doLogin are cancelled if
    // the screen leaves the composition in the middle of a login.
    val scope = rememberCoroutineScope()

    Surface(Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF060606),
                            Color(0xFF161617),
                            Color(0xFF080808)
                        )
                    )
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // verticalScroll comes before padding, so the 24dp padding scrolls with the content
            // and the taller steps can still be reached on short screens.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(34.dp))

                // Each step gets new action objects on every recomposition, built from the same
                // state holders.
                when (step) {
                    OnboardingStep.CHOOSE -> ChooseIdentity(
                        onCreate = CreateIdentityAction(authRepository, generatedKeyState, stepState),
                        onRestore = ShowRestoreAction(stepState)
                    )
                    // The BACKUP step reads confirmedBackupState.value directly, which still
                    // subscribes this composition to changes in the checkbox.
                    OnboardingStep.BACKUP -> BackupIdentity(
                        generatedKey = generatedKeyState.value.orEmpty(),
                        confirmedBackup = confirmedBackupState.value,
                        isLoading = isLoading,
                        onConfirmedChange = ConfirmBackupAction(confirmedBackupState),
                        onContinue = LoginAction(scope, isLoadingState, errorMessageState, authRepository, onLoggedIn)
                    )
                    // The field keeps its text when the key is rejected, so the user can correct
                    // the pasted key instead of pasting it again.
                    OnboardingStep.RESTORE -> RestoreIdentity(
                        restoreInput = restoreInputState.value,
                        isLoading = isLoading,
                        onRestoreInput = RestoreInputChange(restoreInputState),
                        onSubmit = RestoreAction(authRepository, restoreInputState, errorMessageState, scope, isLoadingState, onLoggedIn)
                    )
                    // LOGGING_IN renders no step content. Only the top spacer and any error
                    // message stay on screen.
                    OnboardingStep.LOGGING_IN -> Unit
                }

                // The error appears below whichever step is active, so a failed restore or login
                // shows up without changing the step.
                errorMessage?.let {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Offers the two ways into the app. It only forwards taps to the callbacks it is given and has no
 * state of its own.
 */
@Composable
private fun ChooseIdentity(
    onCreate: () -> Unit,
    onRestore: () -> Unit
) {
    BrandHero()
    Spacer(Modifier.height(34.dp))
    FeatureCard("Privacidade Total", "Sem e-mail ou senha. Acesso com a chave da sua conta.")
    Spacer(Modifier.height(10.dp))
    FeatureCard("Seguranca Avancada", "Sua conta nasce como uma chave local neste aparelho.")
    Spacer(Modifier.height(10.dp))
    Text(
        "Teste gratuito único por dispositivo. Usamos um identificador pseudonimizado do aparelho para evitar novos testes com outras contas.",
        color = TeixugoTextMuted,
        style = MaterialTheme.typography.bodySmall
    )
    Spacer(Modifier.height(28.dp))
    // PrimaryButton defaults to enabled, so account creation can always be tapped from this step.
    PrimaryButton("Criar conta", onClick = onCreate)
    Spacer(Modifier.height(12.dp))
    OutlinedButton(
        onClick = onRestore,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = TeixugoGold),
        border = BorderStroke(1.dp, TeixugoGold.copy(alpha = 0.65f))
    ) {
        Text("Entrar com chave existente")
    }
}

/**
 * Continue is enabled only when confirmedBackup is true and isLoading is false. For example, if
 * the box is checked while a login is in flight, the button stays disabled and reads
 * "Entrando...".
 */
@Composable
private fun BackupIdentity(
    generatedKey: String,
    confirmedBackup: Boolean,
    isLoading: Boolean,
    onConfirmedChange: (Boolean) -> Unit,
    onContinue: () -> Unit
) {
    ScreenTitle("Guarde sua chave", "Ela e a unica forma de acessar sua conta depois.")
    Spacer(Modifier.height(20.dp))
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF0D0D0E)),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
    ) {
        // A plain Text cannot be selected. The container lets the user long-press and copy the
        // key.
        SelectionContainer {
            Text(
                generatedKey,
                modifier = Modifier.padding(18.dp),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    Spacer(Modifier.height(14.dp))
    Text(
        "Copie e guarde em um lugar seguro. Qualquer pessoa com essa chave acessa sua conta.",
        color = TeixugoTextMuted,
        style = MaterialTheme.typography.bodySmall
    )
    Spacer(Modifier.height(18.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The checkbox is controlled. It shows only the confirmedBackup value passed in, and it
        // moves only if onConfirmedChange leads to a new value.
        Checkbox(
            checked = confirmedBackup,
            onCheckedChange = onConfirmedChange,
            colors = CheckboxDefaults.colors(checkedColor = TeixugoGold)
        )
        Text("Eu guardei minha chave.", color = Color.White, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(20.dp))
    PrimaryButton(
        text = if (isLoading) "Entrando..." else "Continuar",
        enabled = confirmedBackup && !isLoading,
        onClick = onContinue
    )
}

/**
 * The button checks only isLoading, so a blank key can still be submitted. Any check on the input
 * is left to onSubmit.
 */
@Composable
private fun RestoreIdentity(
    restoreInput: String,
    isLoading: Boolean,
    onRestoreInput: (String) -> Unit,
    onSubmit: () -> Unit
) {
    ScreenTitle("Entrar com sua chave", "Cole sua chave Teixugo para restaurar o acesso.")
    Spacer(Modifier.height(22.dp))
    // The field is controlled. It always shows restoreInput, so typed text appears only if
    // onRestoreInput writes it back into the state that feeds this parameter.
    OutlinedTextField(
        value = restoreInput,
        onValueChange = onRestoreInput,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Chave Teixugo") },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            cursorColor = TeixugoGold,
            focusedBorderColor = TeixugoGold,
            unfocusedBorderColor = Color.White.copy(alpha = 0.16f),
            focusedLabelColor = TeixugoGold,
            unfocusedLabelColor = TeixugoTextMuted
        )
    )
    Spacer(Modifier.height(18.dp))
    PrimaryButton(
        text = if (isLoading) "Entrando..." else "Entrar",
        enabled = !isLoading,
        onClick = onSubmit
    )
}

/**
 * Draws the circular badge behind the logo mark, then the two-colour wordmark and the tagline.
 */
@Composable
private fun BrandHero() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The clip keeps the Canvas drawing and the logo inside the 168dp circle.
        Box(
            modifier = Modifier
                .size(168.dp)
                .clip(CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // On the 168dp box the filled disc has a radius of 84dp. The ring has a radius of
                // 168/2.2, about 76.4dp, and its 8dp stroke covers about 72.4 to 80.4dp, so it
                // stays inside the disc.
                drawCircle(Color(0xFF10151C), radius = size.minDimension / 2f)
                drawCircle(
                    color = TeixugoGold.copy(alpha = 0.18f),
                    radius = size.minDimension / 2.2f,
                    style = Stroke(width = 8.dp.toPx())
                )
            }
            // Children of a Box are drawn in order, so the 118dp logo is drawn on top of the
            // Canvas.
            TeixugoShield(Modifier.size(118.dp))
        }
        Spacer(Modifier.height(18.dp))
        // Top alignment keeps the two parts of the wordmark in one line at the same size and
        // weight, with only their colours different.
        Row(verticalAlignment = Alignment.Top) {
            Text("TEIXUGO ", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Black)
            Text("VPN", color = TeixugoGold, fontSize = 36.sp, fontWeight = FontWeight.Black)
        }
        Text("Privacidade. Seguranca. Liberdade.", color = TeixugoTextMuted, textAlign = TextAlign.Center)
    }
}

/**
 * Header shared by the backup and restore steps: a smaller logo mark above a title and a muted
 * subtitle.
 */
@Composable
private fun ScreenTitle(title: String, subtitle: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        TeixugoShield(Modifier.size(86.dp))
        Spacer(Modifier.height(18.dp))
        Text(title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(subtitle, color = TeixugoTextMuted, textAlign = TextAlign.Center)
    }
}

/**
 * The "+" glyph and the text column sit in one padded row that is centred vertically.
 */
@Composable
private fun FeatureCard(title: String, body: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = TeixugoSurface.copy(alpha = 0.90f)),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.07f))
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("+", color = TeixugoGold, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(14.dp))
            Column {
                Text(title, color = Color.White, fontWeight = FontWeight.Bold)
                Text(body, color = TeixugoTextMuted, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Every main action button here is full width and 54dp tall. When disabled it keeps its gold
 * colour at 35% alpha instead of the theme's grey.
 */
@Composable
private fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = TeixugoGold,
            contentColor = Color.Black,
            disabledContainerColor = TeixugoGold.copy(alpha = 0.35f),
            disabledContentColor = Color.Black.copy(alpha = 0.55f)
        )
    ) {
        Text(text, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun TeixugoShield(modifier: Modifier = Modifier) {
    // A null contentDescription marks the logo as decorative, so accessibility services skip it.
    Image(
        painter = painterResource(R.drawable.teixugo_logo_mark),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit
    )
}

// Clears any earlier error and sets isLoading before the launch, so the buttons, whose enabled
// flag reads isLoading, are disabled for the whole round trip and a second tap cannot start a
// parallel login. OnboardingScreen, LoginAction and RestoreAction all sign in through it.
internal fun doLogin(
    scope: CoroutineScope,
    isLoadingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    authRepository: AuthRepository,
    onLoggedIn: () -> Unit,
) {
    isLoadingState.value = true
    errorMessageState.value = null
    // The work runs on the caller's scope. When that scope comes from rememberCoroutineScope, it
    // is cancelled along with the calling composable.
    scope.launch {
        // login suspends until it has a result. Success hands control to onLoggedIn, and Failure
        // puts its message into the error state that OnboardingScreen shows.
        when (val result = authRepository.login()) {
            is AuthResult.Success -> onLoggedIn()
            is AuthResult.Failure -> errorMessageState.value = result.message
        }
        // Runs after both branches, and on success only after onLoggedIn returns. This enables the
        // buttons again so the user can retry after a failure.
        isLoadingState.value = false
    }
}
