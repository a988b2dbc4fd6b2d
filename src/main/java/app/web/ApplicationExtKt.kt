package app.web

import android.app.Application
import java.util.WeakHashMap

/**
 * Null unless the application is an AnalyticsApplication; any other Application yields no
 * container.
 */
// Until AnalyticsApplication (the app shell, issue 7) joins the build, each Application gets its
// container here; the shell's line is: let { it as? AnalyticsApplication }?.pushNotifier
private val containers = WeakHashMap<Application, AppContainer>()
val Application.appContainer: AppContainer? get() = synchronized(containers) { containers.getOrPut(this) { AppContainer(this) } }
