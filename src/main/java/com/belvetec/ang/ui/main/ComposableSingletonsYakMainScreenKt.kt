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
internal object `ComposableSingletons$YakMainScreenKt` {
  /**
   * The null contentDescription makes accessibility services skip this icon. Any spoken label has
   * to come from the element that hosts it.
   */
  internal val `lambda$165888459`: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_arrow_back_24dp),
        contentDescription = null,
    )
  }

  /**
   * The LazyItemScope receiver means this can only be used as item content inside a lazy list.
   */
  internal val `lambda$_520583626`: @Composable LazyItemScope.() -> Unit = {
    YakUpdateBanner()
  }

  /**
   * maxLines = 2 stops a long translated heading from growing past two lines. fillMaxWidth lets
   * the 4dp start padding line up with full-width items.
   */
  internal val `lambda$_760609902`: @Composable LazyItemScope.() -> Unit = {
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
  internal val `lambda$1025369848`: @Composable () -> Unit = {
    val contentDescription = stringResource(R.string.yak_add_subscription)
    Icon(
        painter = painterResource(R.drawable.ic_add_24dp),
        contentDescription = contentDescription,
        tint = MaterialTheme.colorScheme.primary,
    )
  }

  internal val `lambda$1225505327`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_empty_paste))
  }

  internal val `lambda$_1438607284`: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_copy),
        contentDescription = null,
    )
  }

  internal val `lambda$_2003179240`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_empty_scan))
  }

  internal val `lambda$1880077301`: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_scan_24dp),
        contentDescription = null,
    )
  }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so the text is laid out
   * in the button's row.
   */
  internal val `lambda$_1651222581`: @Composable RowScope.() -> Unit = {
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
  internal val `lambda$_1896131877`: @Composable (Int) -> Unit = { tab ->
    Text(
        text = stringResource(tab),
        style = MaterialTheme.typography.titleSmall,
    )
  }

  internal val `lambda$_1102441059`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_empty_paste))
  }

  internal val `lambda$_409769566`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_empty_scan))
  }

  /**
   * A literal rather than a string resource, so it reads the same in every locale and follows no
   * translation.
   */
  internal val `lambda$1320463638`: @Composable () -> Unit = {
    Text(text = "you@example.com")
  }

  internal val `lambda$301904601`: @Composable () -> Unit = {
    Text(text = "000000")
  }

  internal val `lambda$866621851`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_pw_forgot))
  }

  internal val `lambda$2025864893`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_auth_other_email))
  }

  /**
   * Uses the platform's android.R.string.cancel, so its translation comes from the system rather
   * than the app's own resources.
   */
  internal val `lambda$227010975`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  /**
   * Emits no UI at all, so any slot given this lambda draws nothing while still receiving a
   * non-null composable.
   */
  internal val `lambda$1428446220`: @Composable () -> Unit = {
  }

  internal val `lambda$653660299`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  internal val `lambda$_715059194`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  internal val `lambda$_1765172906`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_trial_email_hint))
  }

  internal val `lambda$_1769446177`: @Composable () -> Unit = {
    Text(text = "000000")
  }

  internal val `lambda$366970211`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_code_resend))
  }

  internal val `lambda$964613723`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  internal val `lambda$_1790727370`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_id_login))
  }

  /**
   * A literal like the other fixed texts; it shows the same digits grouped in fours in every
   * locale.
   */
  internal val `lambda$_2116174394`: @Composable () -> Unit = {
    Text(text = "0000 0000 0000 0000")
  }

  internal val `lambda$_1608786931`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_signout_yes))
  }

  internal val `lambda$_1263958769`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  internal val `lambda$1547316373`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_signout_ask))
  }

  /**
   * Emits no UI, like the other empty lambda. A slot given it renders nothing.
   */
  internal val `lambda$_580446058`: @Composable () -> Unit = {
  }

  internal val `lambda$1170994167`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  internal val `lambda$309577521`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_pw_forgot_old))
  }

  internal val `lambda$1690362844`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  internal val `lambda$_1166748487`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_devices_unlink_q))
  }

  /**
   * The color is set explicitly from YakColors.bad instead of inheriting the button's content
   * color.
   */
  internal val `lambda$_798592782`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.yak_devices_unlink),
        color = YakColors.bad,
    )
  }

  internal val `lambda$_150000012`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.cancel))
  }

  internal val `lambda$_112197042`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.ok))
  }

  internal val `lambda$_1122285991`: @Composable RowScope.() -> Unit = {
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
  internal val `lambda$_855627504`: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.yak_tab_subscription),
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
        color = YakUi.text,
        style =
            MaterialTheme.typography.titleLarge.copy(fontFamily = yakHead),
    )
  }

  internal val `lambda$277082943`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.yak_link_only_signin),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleSmall,
    )
  }

  internal val `lambda$1664104623`: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_yak_download_24dp),
        contentDescription = null,
        tint = YakUi.accent,
    )
  }

  internal val `lambda$1649854478`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_update_title))
  }

  internal val `lambda$_1739437918`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.yak_update_now),
        fontWeight = FontWeight.Bold,
    )
  }

  internal val `lambda$_1568065613`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.yak_update_later),
        color = YakUi.muted,
    )
  }

  internal val `lambda$1436751237`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_set_language))
  }

  internal val `lambda$_288203668`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_close))
  }

  internal val `lambda$_329329489`: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_arrow_back_24dp),
        contentDescription = null,
        tint = YakUi.text,
    )
  }

  internal val `lambda$395167381`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.yak_hwid_title))
  }

  internal val `lambda$_197266482`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_copy))
  }

  internal val `lambda$833774416`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.yak_close))
  }
}
