// Stand-in for the Flutter engine's plug-in binding.
package plugin

interface PluginBinding
