/*
 * Yields the AppContainer only when the Application is an AnalyticsApplication, otherwise null.
 */
package app.web

import android.app.Application
import jp.co.midelor.plusm.utils.AnalyticsApplication

val Application.appContainer get() = let { it as? AnalyticsApplication }?.appContainer
