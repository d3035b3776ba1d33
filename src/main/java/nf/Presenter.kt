package nf

interface Presenter {
    fun showProgress()
    fun hideProgress()
}
