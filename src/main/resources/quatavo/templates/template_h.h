<#-- Header of the NCO mode: declares what template_c.c defines -->
#ifndef ${module}_H
#define ${module}_H

<#list initializers as init>
void ${module}_${init.name}(void);
</#list>
<#if useInterrupt>
void ${module}_ISR(void);
</#if>

#endif
