#!/usr/bin/python3
"""Writes seg_colors.onnx, a stand-in for the 0907_v8 segmentation model with its I/O contract:
input `images` FLOAT [1,3,448,448] (RGB in [0,1]), output `output0` FLOAT [1,16,448,448].

It is one 1x1 convolution: class c scores K * (2 p_c . x - |p_c|^2), i.e. -K |x - p_c|^2 up to a
term shared by all classes, so each pixel gets the class whose colour p_c (YoloSegHandler's
CLASS_COLORS, black for background) lies nearest to it. Needs Debian's python3-onnx.
Usage: /usr/bin/python3 make_seg_model.py [out.onnx]
"""
import sys

import numpy as np
import onnx
from onnx import helper, numpy_helper, TensorProto

COLORS = [(0, 0, 0), (255, 255, 0), (0, 0, 255), (255, 128, 0), (255, 0, 255), (0, 255, 0),
          (0, 255, 255), (255, 0, 0), (255, 0, 128), (0, 128, 255), (255, 64, 0), (128, 0, 0),
          (255, 255, 255), (255, 255, 128), (128, 0, 255), (128, 128, 255)]
K = 200.0

p = np.array(COLORS, dtype=np.float32) / 255.0
weight = (2 * K * p).reshape(16, 3, 1, 1).astype(np.float32)
bias = (-K * (p * p).sum(axis=1)).astype(np.float32)
graph = helper.make_graph(
    [helper.make_node("Conv", ["images", "weight", "bias"], ["output0"])],
    "seg_colors",
    [helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, 3, 448, 448])],
    [helper.make_tensor_value_info("output0", TensorProto.FLOAT, [1, 16, 448, 448])],
    [numpy_helper.from_array(weight, "weight"), numpy_helper.from_array(bias, "bias")])
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
model.ir_version = 7
onnx.checker.check_model(model)
onnx.save(model, sys.argv[1] if len(sys.argv) > 1 else "seg_colors.onnx")
