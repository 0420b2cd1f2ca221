/*
 * Registration validator that inherits the base selector and adds no checks, so validate accepts
 * every entity.
 */
package kd.tmc.lc.business.validate.lettercredit;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class LetterCreditRegisterValidator
  extends AbstractTmcBizOppValidator
{
  public void validate(ExtendedDataEntity[] dataEntity)
    throws KDBizException
  {
  }
}
