<?xml version="1.0" encoding="UTF-8"?>
<!-- Factory library stand-in: an analysis feature that keeps the fields selected at hook-up.
     Placeholder -> $Input -> Fork -> $HookIn -> FlowControl -> Selection, and Fork -> $Debug. -->
<java version="17" class="java.beans.XMLDecoder">
 <object class="com.ti.dvt.datamodel.core.DataModel">
  <void method="addProcessor">
   <object class="com.ti.dvt.datamodel.core.CsvSource" id="placeholder"><void property="name"><string>Placeholder</string></void></object>
  </void>
  <void method="addProcessor">
   <object class="com.ti.dvt.datamodel.core.Tap" id="input"><void property="name"><string>$Input</string></void></object>
  </void>
  <void method="addProcessor">
   <object class="com.ti.dvt.datamodel.core.Tap" id="fork"><void property="name"><string>Fork</string></void><void method="addOutput"/></object>
  </void>
  <void method="addProcessor">
   <object class="com.ti.dvt.datamodel.core.Tap" id="hookIn"><void property="name"><string>$HookIn</string></void></object>
  </void>
  <void method="addProcessor">
   <object class="com.ti.dvt.datamodel.core.Tap" id="flowControl"><void property="name"><string>FlowControl</string></void></object>
  </void>
  <void method="addProcessor">
   <object class="com.ti.dvt.datamodel.core.Buffer" id="buffer"><void property="name"><string>Selection</string></void></object>
  </void>
  <void method="addProcessor">
   <object class="com.ti.dvt.datamodel.core.Buffer" id="debug"><void property="name"><string>$Debug</string></void></object>
  </void>
  <void idref="placeholder"><void id="placeholder.out" method="getOutput"><int>0</int></void></void>
  <void idref="input"><void id="input.in" method="getInput"><int>0</int></void></void>
  <void idref="input"><void id="input.out" method="getOutput"><int>0</int></void></void>
  <void idref="fork"><void id="fork.in" method="getInput"><int>0</int></void></void>
  <void idref="fork"><void id="fork.out" method="getOutput"><int>0</int></void></void>
  <void idref="fork"><void id="fork.out.1" method="getOutput"><int>1</int></void></void>
  <void idref="hookIn"><void id="hookIn.in" method="getInput"><int>0</int></void></void>
  <void idref="hookIn"><void id="hookIn.out" method="getOutput"><int>0</int></void></void>
  <void idref="flowControl"><void id="flowControl.in" method="getInput"><int>0</int></void></void>
  <void idref="flowControl"><void id="flowControl.out" method="getOutput"><int>0</int></void></void>
  <void idref="buffer"><void id="buffer.in" method="getInput"><int>0</int></void></void>
  <void idref="debug"><void id="debug.in" method="getInput"><int>0</int></void></void>
  <void method="connectOutput"><object idref="placeholder.out"/><object idref="input.in"/></void>
  <void method="connectOutput"><object idref="input.out"/><object idref="fork.in"/></void>
  <void method="connectOutput"><object idref="fork.out"/><object idref="hookIn.in"/></void>
  <void method="connectOutput"><object idref="fork.out.1"/><object idref="debug.in"/></void>
  <void method="connectOutput"><object idref="hookIn.out"/><object idref="flowControl.in"/></void>
  <void method="connectOutput"><object idref="flowControl.out"/><object idref="buffer.in"/></void>
 </object>
</java>
