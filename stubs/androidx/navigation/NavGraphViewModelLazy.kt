// Stand-in for navGraphViewModels of androidx.navigation:navigation-fragment-ktx, which no registry here serves:
// a view model scoped to the back-stack entry of a navigation graph.
package androidx.navigation

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment

inline fun <reified VM : ViewModel> Fragment.navGraphViewModels(
    @IdRes navGraphId: Int,
    noinline factoryProducer: (() -> ViewModelProvider.Factory)? = null
): Lazy<VM> {
    val entry by lazy { NavHostFragment.findNavController(this).getBackStackEntry(navGraphId) }
    return createViewModelLazy(VM::class, { entry.viewModelStore }, { entry.defaultViewModelCreationExtras },
        factoryProducer ?: { entry.defaultViewModelProviderFactory })
}
