/*
 * Callbacks through which MainViewModel shows the result of its login check.
 */
package app.member

interface MemberViewer {
  fun showMemberCard()
  fun showMemberForbidden()
}
