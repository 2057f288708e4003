package com.melvinia.beacon.internal.ui.inject.modules

import app.chat.contract.StoreViewModel
import com.melvinia.beacon.internal.ui.domain.article.ArticleDetailsPresenter
import com.melvinia.beacon.internal.ui.domain.article.usecase.GetArticleDetailsUseCase
import com.melvinia.beacon.internal.ui.domain.home.HomeViewModel
import com.melvinia.beacon.internal.ui.domain.home.load.ArticleSearcher
import com.melvinia.beacon.internal.ui.domain.home.load.HomeArticlesLoader
import com.melvinia.beacon.internal.ui.domain.home.load.HomeConfigLoader
import com.melvinia.beacon.internal.ui.domain.navigate.CustomNavigateViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The home, article and navigate screens: their stores (a new one for every screen), the loaders
 * and use cases behind them, and their view models under the names the screens ask for.
 */
val domain = module {
    factory { HomeArticlesLoader(get(), get(), get()) }
    factory { HomeConfigLoader(get(), get(), get(), get(), get()) }
    factory { ArticleSearcher(get(), get()) }
    factory { HomeViewModel(get(), get(), get(), get()) }
    viewModel(named("home")) { StoreViewModel(get<HomeViewModel>()) }

    factory { GetArticleDetailsUseCase(get()) }
    factory { ArticleDetailsPresenter(get(), get()) }
    viewModel(named("article")) { StoreViewModel(get<ArticleDetailsPresenter>()) }

    factory { CustomNavigateViewModel(get(), get()) }
    viewModel(named("custom_navigate")) { StoreViewModel(get<CustomNavigateViewModel>()) }
}
