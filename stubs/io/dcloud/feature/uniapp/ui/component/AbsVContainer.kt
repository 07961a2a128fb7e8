// Stand-in for the uni-app runtime: the container a component is placed in.
package io.dcloud.feature.uniapp.ui.component

open class AbsVContainer<T>
