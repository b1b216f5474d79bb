/*
 * Holds fixed composable lambdas for the main screen's slots: icons, titles, placeholders and
 * button labels that read only resources and theme values and capture nothing from callers. Each
 * is created once, when the object is first accessed, so a caller passing one to a slot hands over
 * the same reference on every recomposition. The receiver type decides where a lambda fits. Plain
 * () -> Unit fits title, icon and placeholder slots, RowScope fits button content, LazyItemScope
 * fits list items, and (Int) fits tab labels that take a string resource id. YakSettingsTab takes
 * its dialog titles and button texts from here.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R

/**
 * Static composable lambdas shared by the main screen.
 */
internal object YakMainScreenLambdas {
  /**
   * The null contentDescription makes accessibility services skip this icon. Any spoken label has
   * to come from the element that hosts it.
   */
  internal val appsBackIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_arrow_back_24dp),
        contentDescription = null,
    )
  }

  /**
   * The LazyItemScope receiver means this can only be used as item content inside a lazy list.
   */
  internal val updateBannerItem: @Composable LazyItemScope.() -> Unit = {
    YakUpdateBanner()
  }

  /**
   * maxLines = 2 stops a long translated heading from growing past two lines. fillMaxWidth lets
   * the 4dp start padding line up with full-width items.
   */
  internal val bypassSectionHeader: @Composable LazyItemScope.() -> Unit = {
    val label = stringResource(R.string.yak_bypass_section)
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 8.dp),
        color = YakUi.muted,
        maxLines = 2,
        style =
            MaterialTheme.typography.titleSmall.copy(fontFamily = yakHead),
    )
  }

  /**
   * Unlike the other icons here, this one carries a contentDescription, so screen readers announce
   * the add-subscription action even without visible text.
   */
  internal val addSubscriptionIcon: @Composable () -> Unit = {
    val contentDescription = stringResource(R.string.yak_add_subscription)
    Icon(
        painter = painterResource(R.drawable.ic_add_24dp),
        contentDescription = contentDescription,
        tint = MaterialTheme.colorScheme.primary,
    )
  }

  /**
   * Shares yak_empty_paste with pasteButtonText. This one has no receiver, so it fits a plain ()
   * -> Unit slot, while the other needs the RowScope of a button's content.
   */
  internal val pasteMenuText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_empty_paste))
  }

  /**
   * Decorative like appsBackIcon: contentDescription is null, so any spoken label must come from
   * the text shown beside it.
   */
  internal val pasteMenuIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_copy),
        contentDescription = null,
    )
  }

  /**
   * Scan counterpart of pasteMenuText, reading yak_empty_scan. scanButtonText is the RowScope form
   * of the same text.
   */
  internal val scanMenuText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_empty_scan))
  }

  /**
   * No tint is given, so Icon falls back to the surrounding LocalContentColor, as pasteMenuIcon
   * does.
   */
  internal val scanMenuIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_scan_24dp),
        contentDescription = null,
    )
  }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so the text is laid out
   * in the button's row.
   */
  internal val buyRenewButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.yak_buy_renew),
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.titleSmall,
    )
  }

  /**
   * The Int is passed straight to stringResource, so it must be a valid string resource id. Any
   * other value throws Resources.NotFoundException during composition.
   */
  internal val tabLabel: @Composable (Int) -> Unit = { tab ->
    Text(
        text = stringResource(tab),
        style = MaterialTheme.typography.titleSmall,
    )
  }

  /**
   * Same string as pasteMenuText, typed with a RowScope receiver so it can be passed as the
   * content of a Button or TextButton.
   */
  internal val pasteButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_empty_paste))
  }

  internal val scanButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_empty_scan))
  }

  /**
   * A literal rather than a string resource, so it reads the same in every locale and follows no
   * translation.
   */
  internal val emailPlaceholder: @Composable () -> Unit = {
    Text(text = "you@example.com")
  }

  /**
   * Six zeros as a fixed literal. YakAccountFlow's code step uses this one, and
   * emailCodePlaceholder shows the same text in YakEmailCodeDialog.
   */
  internal val accountCodePlaceholder: @Composable () -> Unit = {
    Text(text = "000000")
  }

  internal val forgotPasswordButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_pw_forgot))
  }

  /**
   * Used on YakAccountFlow's code step, where it sends the user back to the Reset or Register step
   * to enter a different address.
   */
  internal val otherEmailButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_auth_other_email))
  }

  /**
   * Uses the platform's android.R.string.cancel, so its translation comes from the system rather
   * than the app's own resources.
   */
  internal val accountFlowCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  /**
   * Emits no UI at all, so any slot given this lambda draws nothing while still receiving a
   * non-null composable.
   */
  internal val emailCodeDialogIcon: @Composable () -> Unit = {
  }

  /**
   * Same platform cancel text as accountFlowCancelButtonText. In YakSettingsTab it labels the
   * button that closes the Yak ID dialog.
   */
  internal val yakIdCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  internal val payQrCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  /**
   * Title slot of YakEmailCodeDialog in Trial mode only. The Link and Login modes build their
   * titles inline.
   */
  internal val trialEmailTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_trial_email_hint))
  }

  internal val emailCodePlaceholder: @Composable () -> Unit = {
    Text(text = "000000")
  }

  /**
   * Shared by YakAccountFlow's code step and by YakEmailCodeDialog once a code has been sent. In
   * both places the button calls the same send action again.
   */
  internal val resendCodeButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_code_resend))
  }

  internal val emailCodeCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  internal val yakIdLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_id_login))
  }

  /**
   * A literal like the other fixed texts; it shows the same digits grouped in fours in every
   * locale.
   */
  internal val yakIdPlaceholder: @Composable () -> Unit = {
    Text(text = "0000 0000 0000 0000")
  }

  internal val signOutButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_signout_yes))
  }

  internal val signOutCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  /**
   * Title of the sign-out AlertDialog. That dialog passes no text slot, so this line is the whole
   * question shown.
   */
  internal val signOutTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_signout_ask))
  }

  /**
   * Emits no UI, like the other empty lambda. A slot given it renders nothing.
   */
  internal val passwordDialogIcon: @Composable () -> Unit = {
  }

  internal val passwordCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  internal val forgotOldPasswordButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_pw_forgot_old))
  }

  internal val unfreezeCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  internal val unlinkDeviceTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_devices_unlink_q))
  }

  /**
   * The color is set explicitly from YakColors.bad instead of inheriting the button's content
   * color.
   */
  internal val unlinkDeviceButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.yak_devices_unlink),
        color = YakColors.bad,
    )
  }

  internal val unlinkDeviceCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  /**
   * Confirm label of the password dialog, taken from the platform's android.R.string.ok just as
   * the cancel labels use android.R.string.cancel.
   */
  internal val passwordOkButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.ok))
  }

  /**
   * Bold on the titleSmall style. The same lambda labels the Yak ID dialog's confirm button and
   * YakAccountFlow's SignIn button.
   */
  internal val signInButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.yak_auth_signin),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleSmall,
    )
  }

  /**
   * The heading reads the theme's titleLarge and swaps only the font family to yakHead, so size
   * and weight still follow the theme.
   */
  internal val subscriptionHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.yak_tab_subscription),
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
        color = YakUi.text,
        style =
            MaterialTheme.typography.titleLarge.copy(fontFamily = yakHead),
    )
  }

  /**
   * Styled the same as signInButtonText but reads yak_link_only_signin.
   */
  internal val linkOnlySignInButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.yak_link_only_signin),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleSmall,
    )
  }

  /**
   * Tinted with YakUi.accent, whereas the menu icons above leave the tint to the surrounding
   * content color.
   */
  internal val updateIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_yak_download_24dp),
        contentDescription = null,
        tint = YakUi.accent,
    )
  }

  internal val updateTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_update_title))
  }

  /**
   * Bold here and muted on updateLaterButtonText, so the two update choices differ in emphasis
   * while the button type stays the same.
   */
  internal val updateNowButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.yak_update_now),
        fontWeight = FontWeight.Bold,
    )
  }

  internal val updateLaterButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.yak_update_later),
        color = YakUi.muted,
    )
  }

  internal val languageTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_set_language))
  }

  internal val renewSheetCloseButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_close))
  }

  /**
   * Same drawable as appsBackIcon but tinted YakUi.text. YakAccountFlow uses it as the content of
   * its back IconButton.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_arrow_back_24dp),
        contentDescription = null,
        tint = YakUi.text,
    )
  }

  /**
   * Title slot of the hwid AlertDialog in YakSettingsTab. The copy and close labels below are that
   * dialog's two buttons.
   */
  internal val hwidTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_hwid_title))
  }

  internal val hwidCopyButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_copy))
  }

  internal val hwidCloseButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_close))
  }
}
