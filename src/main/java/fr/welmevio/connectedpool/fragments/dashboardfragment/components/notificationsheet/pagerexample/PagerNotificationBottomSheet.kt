/*
 * Shows a full-screen modal bottom sheet that walks the user through the backwash steps in a
 * horizontal pager, one page per BackwashNotificationStep value, and only while isSheetOpen is
 * true and a notification is present. The caller owns isSheetOpen and sheetState. Dismissing the
 * sheet or pressing close hides it in a coroutine and clears the flag, which removes the sheet
 * from composition. Every page move goes through local helpers that launch animated scrolls. A
 * Previous/Next row is drawn at the bottom of every page, and the view model is handed only to the
 * recharge code page.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.pagerexample

import android.util.Log
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.models.Notification
import fr.welmevio.connectedpool.ui.theme.bottomSheet_cornerRadius

import kotlinx.coroutines.launch

@OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalFoundationApi::class
)
@Composable
fun PagerNotificationBottomSheet(
    notification: Notification?,
    isSheetOpen: MutableState<Boolean>,
    sheetState: SheetState,
    onClickSend: () -> Unit,
) {

    // The scope is tied to this composable, so scrolls and hides launched from click handlers are
    // cancelled if it leaves composition.
    val scope = rememberCoroutineScope()
    // This is fetched before the open check, so it exists even while the sheet is closed, and
    // viewModel returns the same instance across recompositions for the same owner.
    val notificationSheetViewModel: NotificationSheetViewModel =
        viewModel(factory = NotificationSheetViewModel.provideFactory())
    // Both conditions are required; a null notification keeps the sheet hidden even when the flag
    // is true.
    if (isSheetOpen.value && notification != null) {
        ModalBottomSheet(
            onDismissRequest = {
                scope.launch { sheetState.hide() }
                isSheetOpen.value = false
            },
            modifier = Modifier.fillMaxSize(),
            sheetState = sheetState,
            shape = RoundedCornerShape(
                topStart = bottomSheet_cornerRadius, topEnd = bottomSheet_cornerRadius
            )
        ) {

            // Animates to the given page, never past the last one.
            fun scrollTo(state: PagerState, page: Int) {
                // From the last page, currentPage + 1 equals pageCount and is clamped to pageCount
                // - 1, so the animation stays on the same page instead of targeting a missing one.
                scope.launch { state.animateScrollToPage(page.coerceAtMost(state.pageCount - 1)) }
            }

            fun PagerState.scrollToNext() {
                scrollTo(this, currentPage + 1)
            }

            fun PagerState.scrollToPrevious() {
                scrollTo(this, currentPage - 1)
            }

            // Enum order is page order, because page index n renders steps[n]; reordering the enum
            // reorders the pages.
            val steps = BackwashNotificationStep.values()
            // This is remembered inside the open branch, so closing the sheet drops the state and
            // the next opening starts again at page 0.
            val pagerState =
                rememberPagerState(initialPage = 0, pageCount = { steps.size })

            TextButton(
                onClick = {
                    scope.launch {
                        // hide suspends until the sheet animation ends, so the reset to page 0
                        // runs afterwards. The flag below is cleared at once, without waiting for
                        // either step.
                        sheetState.hide()
                        pagerState.scrollToPage(0)
                    }
                    isSheetOpen.value = false
                }
            ) {
                Text(
                    text = stringResource(id = R.string.close_cta),
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // safeDrawingPadding keeps page content clear of the system bars and cutouts.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .safeDrawingPadding(),
            ) { index ->

                when (steps[index]) {
                    // Welcome has its own forward action, which moves one page like the shared
                    // Next button.
                    BackwashNotificationStep.Welcome -> Welcome(onClickNext = { pagerState.scrollToNext() })
                    // The caller's send action runs before the pager advances, so it still fires
                    // when there is no page to move to.
                    BackwashNotificationStep.Send -> Finish(
                        onClickPrevious = { pagerState.scrollToPrevious() },
                        onClickSend = {
                            onClickSend()
                            pagerState.scrollToNext()
                        }
                    )
                    // This page and the next two have no navigation callbacks and rely only on the
                    // shared button row.
                    BackwashNotificationStep.GoToBackwashInformation -> GoToBackWashInformation(
                        modifier = Modifier
                    )

                    BackwashNotificationStep.Introduction -> Introduction(modifier = Modifier)
                    BackwashNotificationStep.Recommendations -> Recommendations(modifier = Modifier)
                    // The entered recharge code is only logged here; nothing else receives it.
                    BackwashNotificationStep.RechargeCode -> RechargeCode(
                        viewModel = notificationSheetViewModel,
                        validateRechargeCode = {
                            Log.i("PagerNotificationBottomSheet", "recharge code action : $it")
                        }
                    )
                }

                // This is composed on every page after the step content. The weighted Spacer takes
                // the leftover height, which pushes the button row to the bottom.
                Column(
                    modifier = Modifier.fillMaxSize()
                ) {
                    Spacer(modifier = Modifier.weight(weight = 1f))
                    Row(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // canScrollBackward is false on page 0, so this button does nothing on the
                        // first page.
                        TextButton(
                            onClick = {
                                Log.i(
                                    "PagerCoverFlowBottomSheet",
                                    "current page index is ${pagerState.currentPage}"
                                )
                                if (pagerState.canScrollBackward) {
                                    pagerState.scrollToPrevious()
                                }
                            },
                            modifier = Modifier.width(100.dp)
                        ) {
                            Text(
                                text = "Previous",
                                fontWeight = FontWeight.ExtraBold,
                                style = MaterialTheme.typography.titleMedium,
                                textAlign = TextAlign.Left
                            )
                        }
                        // canScrollForward is false on the last page, so this button never relies
                        // on the clamp in scrollTo.
                        TextButton(
                            onClick = {
                                Log.i(
                                    "PagerCoverFlowBottomSheet",
                                    "current page index is ${pagerState.currentPage}"
                                )
                                if (pagerState.canScrollForward) {
                                    pagerState.scrollToNext()
                                }
                            },
                            modifier = Modifier.width(100.dp)
                        ) {
                            Text(
                                text = "Next",
                                fontWeight = FontWeight.ExtraBold,
                                style = MaterialTheme.typography.titleMedium,
                                textAlign = TextAlign.End
                            )
                        }
                    }
                }
            }
        }
    }
}
