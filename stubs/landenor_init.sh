#!/usr/bin/env bash
# Stand-in for the per-project init script that the Landenor console hands out: it starts the project's container.
docker run -d "${1:-landenor/ubuntu:cpu-august2019}"
