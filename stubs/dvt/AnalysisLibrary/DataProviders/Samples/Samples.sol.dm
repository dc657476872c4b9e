<?xml version="1.0" encoding="UTF-8"?>
<!-- Factory library stand-in: a data provider that reads samples.csv beside this file in place
     of the target. Source -> $HookIn -> FlowControl -> Data. -->
<java version="17" class="java.beans.XMLDecoder">
 <void id="folder" method="getOwner"/>
 <object class="com.ti.dvt.datamodel.core.DataModel">
  <void method="addProcessor">
   <object class="com.ti.dvt.datamodel.core.CsvSource" id="source">
    <void property="name"><string>Source</string></void>
    <void property="file"><object class="java.io.File"><object idref="folder"/><string>samples.csv</string></object></void>
   </object>
  </void>
  <void method="addProcessor">
   <object class="com.ti.dvt.datamodel.core.Tap" id="hookIn"><void property="name"><string>$HookIn</string></void></object>
  </void>
  <void method="addProcessor">
   <object class="com.ti.dvt.datamodel.core.Tap" id="flowControl"><void property="name"><string>FlowControl</string></void></object>
  </void>
  <void method="addProcessor">
   <object class="com.ti.dvt.datamodel.core.Buffer" id="buffer"><void property="name"><string>Data</string></void></object>
  </void>
  <void idref="source"><void id="source.out" method="getOutput"><int>0</int></void></void>
  <void idref="hookIn"><void id="hookIn.in" method="getInput"><int>0</int></void></void>
  <void idref="hookIn"><void id="hookIn.out" method="getOutput"><int>0</int></void></void>
  <void idref="flowControl"><void id="flowControl.in" method="getInput"><int>0</int></void></void>
  <void idref="flowControl"><void id="flowControl.out" method="getOutput"><int>0</int></void></void>
  <void idref="buffer"><void id="buffer.in" method="getInput"><int>0</int></void></void>
  <void method="connectOutput"><object idref="source.out"/><object idref="hookIn.in"/></void>
  <void method="connectOutput"><object idref="hookIn.out"/><object idref="flowControl.in"/></void>
  <void method="connectOutput"><object idref="flowControl.out"/><object idref="buffer.in"/></void>
 </object>
</java>
