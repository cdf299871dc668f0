<#-- C code of the NCO mode: a function for each initializer, and the ISR when the interrupt is used -->
/*
 * ${module}: generated from its initializers.
 */
#include <xc.h>
#include "${module?lower_case}.h"
<#list initializers as init>

/* ${init.name}<#if init.comment?has_content>: ${init.comment}</#if> */
void ${module}_${init.name}(void)
{
<#list init.registers as register>
    ${register.name} = ${register.value};
</#list>
<#if init.enable>
    ${module}CON |= 0x80; // NEN: the NCO runs once its registers are set
</#if>
}
</#list>
<#if useInterrupt>

void ${module}_ISR(void)
{
    ${module}IF = 0; // clear the NCO interrupt flag
}
</#if>
