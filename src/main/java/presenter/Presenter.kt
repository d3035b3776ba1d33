/*
 * Contract for a progress indicator; DocumentPresenter implements it over an activity.
 */
package presenter

interface Presenter {
    fun showProgress()
    fun hideProgress()
}
