package GardeZa;

class PlanExtension extends ResultCodeMapper {
  PlanExtension() {
    super(VAR);
  }
}
