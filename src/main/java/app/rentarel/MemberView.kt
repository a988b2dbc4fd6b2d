package app.rentarel

import app.target.PageTarget

/**
 * The member card screen, as its view model sees it.
 */
interface MemberView : PageTarget
