// Stand-in for the uni-app runtime: a component's data, as uni-app hands it to the constructor.
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>
