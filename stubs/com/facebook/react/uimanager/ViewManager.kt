// Sustituto de React Native, que no puede ejecutarse aquí: sólo el tipo. Ver README.md.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
