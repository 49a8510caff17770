package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel

// Profiles settings screen: its header with a back button,
// the horizontal row of profiles, and the two panels below it.
@Composable fun ProfilesScreen(vm: AppViewModel, nav: NavHostController) {
    // Collection pauses while the lifecycle is below STARTED.
    val profiles by vm.profiles.collectAsStateWithLifecycle(); val active by vm.activeProfile.collectAsStateWithLifecycle()
    // These start as an empty name and false on entering the screen; remember keeps them across
    // recompositions, not after leaving the screen.
    val newProfile = remember { mutableStateOf("") }; val children = remember { mutableStateOf(false) }
    // Remembered so the first panel gets the same FocusRequester instances on every recomposition.
    val profileEditFocus = remember{FocusRequester()}; val profileDeleteFocus = remember{FocusRequester()}; val profileClearFocus = remember{FocusRequester()}
    // Profile id is the list key, so each item keeps its composed state when profiles are added,
    // removed or reordered. The index passed on is recomputed by indexOf, the position of the
    // first equal profile in the current list.
    Column(Modifier.fillMaxSize().padding(horizontal=32.dp,vertical=26.dp)) { Row(verticalAlignment=Alignment.CenterVertically) { TvPageHeader("Perfis e controle parental","Favoritos, histórico e continuar assistindo permanecem separados por perfil."); Spacer(Modifier.weight(1f)); FocusButton("Voltar",{nav.popBackStack()}) }; Spacer(Modifier.height(18.dp)); LazyRow(horizontalArrangement=Arrangement.spacedBy(12.dp)) { items(profiles,key={it.id}) { profileItem(profiles,vm,active,profiles.indexOf(it)) } }; Spacer(Modifier.height(22.dp)); Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(16.dp),verticalAlignment=Alignment.Top) { TvPanel(Modifier.weight(1f)) { profilesScreenPanel1(profileEditFocus,profileDeleteFocus,vm,profileClearFocus,newProfile,children,this) }; TvPanel(Modifier.weight(1f)) { profilesScreenPanel2(vm,nav,this) } } }
}

// Accessors for the screen's remembered new-profile name and children flag.
private fun readString(state: MutableState<String>): String = state.value
private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) { state.value = value }
